package com.mivetix.core.autoupdater;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AutoUpdaterTest {

    @TempDir
    Path configDir;

    @Test
    void anUpdateIsFoundOnTheChannelAppliedNotifiedScheduledAndRolledBack() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        UpdateCoordinator updates = core.services().require(UpdateCoordinator.class);
        try {
            updates.setChannel("beta");
            updates.setChannel("nightly");
            UpdateCheckResult check = updates.checkForUpdates();
            assertEquals(new UpdateCheckResult(true, "1.0.1", 1, "beta"), check);
            String id = updates.getPendingUpdates().get(0).id();
            assertTrue(updates.applyUpdate(id));
            assertFalse(updates.applyUpdate("unknown"));
            assertEquals("applied", updates.getPendingUpdates().get(0).status());
            assertEquals(List.of("success"), updates.getUpdateHistory().stream().map(PendingUpdate::status).toList());
            assertEquals(List.of("Update Available", "Update Applied"),
                    updates.notificationService().getNotifications().stream().map(UpdateNotification::title).toList());

            updates.scheduler().scheduleCheck(60_000);
            assertTrue(updates.scheduler().isScheduled());
            assertTrue(updates.scheduler().nextCheckTime() > System.currentTimeMillis() + 50_000);

            assertTrue(updates.rollbackUpdate(id));
            assertFalse(updates.rollbackUpdate(id));
            assertTrue(updates.getPendingUpdates().isEmpty());
        } finally {
            updates.scheduler().cancelScheduledCheck();
            core.shutdown();
        }
    }

    @Test
    void aPatchTurnsTheOldBinaryIntoTheNewOne() {
        BinaryDiffer differ = new BinaryDiffer();
        byte[] old = "hero client 1.0.0".getBytes(StandardCharsets.UTF_8);
        for (String next : new String[] {"hero client 1.0.1 with more", "hero 2", ""}) {
            byte[] data = next.getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(data, differ.applyPatch(old, differ.computeDiff(old, data)), next);
        }
        assertNull(differ.computeDiff(null, old));
    }
}
