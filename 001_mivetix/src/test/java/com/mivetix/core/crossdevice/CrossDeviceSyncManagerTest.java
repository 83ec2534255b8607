/*
 * Tests for cross-device sync. The first boots the core and registers two devices for one user. It
 * syncs a change to both, pauses sync so later changes are queued, resolves conflicts in that
 * queue, then resumes so the queue is replayed. The second works on a SyncQueue and a
 * ConflictResolver directly, to pin down which queued values count as conflicts.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CrossDeviceSyncManagerTest {

    @TempDir
    Path configDir;

    @Test
    void devicesAreRegisteredChangesQueuedWhilePausedAndTheirConflictsResolved() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var sync = core.services().require(CrossDeviceSyncManager.class);
            assertTrue(sync.registerDevice("alex", "pc", "windows"));
            assertTrue(sync.registerDevice("alex", "phone", "android"));
            assertEquals("online", sync.getDeviceStatus("pc"));

            // The change reaches both devices, and each sync leaves one unread notification, so
            // two in all.
            SyncResult result = sync.syncToAllDevices("alex", "settings", Map.of("path", "saves/world1"));
            assertEquals(2, result.devicesSynced());
            assertEquals(2, sync.notificationBridge().unreadCount("alex"));

            sync.pauseSync("alex");
            var queued = sync.syncToAllDevices("alex", "settings", Map.of("fov", "90"));
            assertEquals("Sync paused, queued", queued.message());
            sync.syncToAllDevices("alex", "settings", Map.of("fov", "70"));
            sync.syncToAllDevices("alex", "keybinds", Map.of("jump", "space"));
            // Three queued changes: settings fov 90, settings fov 70 and keybinds jump. Only fov
            // has two different values under one type, so one conflict is resolved.
            assertEquals(1, sync.resolveConflicts("alex", "keep-latest"), "fov was set twice");
            assertEquals(List.of("fov"), sync.conflictResolver().getResolvedConflicts("alex").stream()
                    .map(CrossDeviceConflict::key).toList());
            assertEquals(0, sync.resolveConflicts("bob", "keep-latest"));

            sync.resumeSync("alex");
            assertTrue(sync.syncQueue().peek("alex").isEmpty(), "the queue was replayed");
            // Resuming replays the three queued changes to both devices: 3 × 2 = 6 notifications
            // on top of the earlier 2, which is 8.
            assertEquals(2 + 3 * 2, sync.notificationBridge().unreadCount("alex"));
            assertEquals(0, sync.resolveConflicts("alex", "keep-latest"), "nothing is left to conflict");
        } finally {
            core.shutdown();
        }
    }

    @Test
    void onlyDifferingValuesOfOneKeyAndTypeConflict() {
        var queue = new SyncQueue();
        var resolver = new ConflictResolver(queue);
        queue.enqueue("u", "settings", Map.of("fov", "90", "sound", "on"));
        queue.enqueue("u", "settings", Map.of("fov", "90", "sound", "off"));
        queue.enqueue("u", "keybinds", Map.of("sound", "m"));
        // With "all", every type is compared. fov is 90 in both settings entries, so it does not
        // conflict. sound is on then off, so it does. The keybinds sound is never compared with
        // the settings one.
        var conflicts = resolver.detectConflicts("u", "all");
        assertEquals(1, conflicts.size());
        var conflict = conflicts.get(0);
        assertEquals(new CrossDeviceConflict(conflict.id(), "u", "settings", "sound", "on", "off"), conflict);
        assertTrue(resolver.detectConflicts("u", "keybinds").isEmpty());
        assertEquals(1, resolver.resolveAll("u", "keep-local"));
        // getUserQueue empties the queue as it reads it: the first call returns the three entries
        // and the second returns none.
        assertEquals(3, queue.getUserQueue("u").size());
        assertTrue(queue.getUserQueue("u").isEmpty());
    }
}
