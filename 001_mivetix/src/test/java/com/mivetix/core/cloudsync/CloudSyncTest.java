/*
 * Checks the offline sync service. Devices are registered per user without duplicates, and cached
 * data is snapshotted and versioned when it is synced. Data is compressed and then encrypted, and
 * is restored by reversing those steps. A scheduler repeats a sync until it is paused. The second
 * test wires the parts by hand to observe failures.
 */
package com.mivetix.core.cloudsync;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class CloudSyncTest {

    @TempDir
    Path dir;

    @Test
    void offlineDataIsSnapshottedVersionedPackedAndSyncedOnSchedule() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CloudSyncManager sync = core.services().require(CloudSyncManager.class);
            assertTrue(sync.getDeviceRegistry().registerDevice("alex", "laptop"));
            assertFalse(sync.getDeviceRegistry().registerDevice("alex", "laptop"));
            sync.getDeviceRegistry().registerDevice("alex", "phone");
            assertEquals(2, sync.getDeviceRegistry().getDevices("alex").size());

            sync.getOfflineCache().cache("alex", "settings", Map.of("fov", "90"));
            // After two cache calls, the snapshot equals the second map and the version is 1, so a
            // single sync makes a single version however often the data was cached.
            sync.getOfflineCache().cache("alex", "settings", Map.of("fov", "100", "gui", "2"));
            assertTrue(sync.syncData("alex", "settings"));
            assertEquals(Map.of("fov", "100", "gui", "2"),
                    sync.getSnapshotManager().getLatest("alex", "settings").data());
            assertEquals(1, sync.getVersionManager().getVersion("alex", "settings"));
            // Syncing a key with nothing cached still succeeds but stores no snapshot.
            assertTrue(sync.syncData("alex", "chat"));
            assertNull(sync.getSnapshotManager().getLatest("alex", "chat"));
            assertTrue(sync.lastSyncTime("alex") > 0);
            // A user who has never synced reports 0.
            assertEquals(0, sync.lastSyncTime("sam"), "sam has not synced");

            // syncAll reports one synced item and raises the profile version to 1.
            SyncResult all = sync.syncAll("alex");
            assertTrue(all.success());
            assertEquals(1, all.synced());
            assertEquals(1, sync.getVersionManager().getVersion("alex", "profile"));

            sync.getConflictResolver().recordConflict("alex", "settings");
            // A recorded conflict can be resolved once; the second attempt finds nothing to
            // resolve.
            assertTrue(sync.resolveConflicts("alex", "settings", "local"));
            assertFalse(sync.resolveConflicts("alex", "settings", "local"));

            // The payload repeats one short text 40 times, so it compresses well enough to stay
            // shorter than the input even after encryption is added.
            byte[] payload = "fov=100;gui=2;".repeat(40).getBytes(StandardCharsets.UTF_8);
            byte[] packed = sync.getEncryptionManager().encrypt(sync.getCompressionManager().compress(payload));
            assertTrue(packed.length < payload.length);
            // Reversing runs the steps in the opposite order: decrypt first, then decompress.
            assertArrayEquals(payload,
                    sync.getCompressionManager().decompress(sync.getEncryptionManager().decrypt(packed)));

            // The latch waits for two runs, which shows the scheduled task repeats.
            CountDownLatch runs = new CountDownLatch(2);
            sync.getSyncScheduler().schedule(20, () -> {
                sync.syncAll("sam");
                runs.countDown();
            });
            assertTrue(runs.await(5, TimeUnit.SECONDS));
            sync.pauseSync();
            // A run already in progress may still finish after the pause, so the version is read
            // only after this wait. It is then checked to stay still for another 100 ms.
            Thread.sleep(60);
            int paused = sync.getVersionManager().getVersion("sam", "profile");
            // Each of the two or more runs raised the profile version for the second user.
            assertTrue(paused >= 2);
            Thread.sleep(100);
            assertEquals(paused, sync.getVersionManager().getVersion("sam", "profile"));
            sync.resumeSync();
            assertFalse(sync.getSyncScheduler().isPaused());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void badInputFailsTheSyncAndChangedDataDoesNotDecrypt() {
        SyncDiagnostics diagnostics = new SyncDiagnostics();
        // The parts are wired by hand so the diagnostics instance can be read afterward.
        CloudSyncManager sync = new CloudSyncManager(new SnapshotManager(), new ConflictResolver(),
                new SyncScheduler(), new EncryptionManager(), new CompressionManager(), new DeviceRegistry(),
                new VersionManager(), new OfflineCache(), diagnostics);
        // A null user fails the sync, and the failure is counted.
        assertFalse(sync.syncAll(null).success());
        assertEquals(1, diagnostics.failedSyncs());

        byte[] sealed = sync.getEncryptionManager().encrypt(new byte[]{1, 2, 3});
        // Flipping one bit of the last byte makes decryption reject the data.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> sync.getEncryptionManager().decrypt(sealed));
        // A separate manager cannot decrypt another manager's output, so each instance holds its
        // own key.
        assertThrows(IllegalArgumentException.class,
                () -> new EncryptionManager().decrypt(new EncryptionManager().encrypt(new byte[]{1})));
        // Two bytes that are not compressed data fail with an UncheckedIOException.
        assertThrows(java.io.UncheckedIOException.class, () -> sync.getCompressionManager().decompress(new byte[]{1, 2}));
    }
}
