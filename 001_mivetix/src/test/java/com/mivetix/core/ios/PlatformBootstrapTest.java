/*
 * Boots the platform layer from the running core and exercises each bridge it hands out:
 * lifecycle, diagnostics, background tasks, notifications, secure storage, cloud sync, updates and
 * connectivity. The final shutdown is checked through the lifecycle state.
 */
package com.mivetix.core.ios;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PlatformBootstrapTest {

    @TempDir
    Path configDir;

    @Test
    void theIosPlatformBootsSyncsSchedulesNotifiesAndUpdatesThroughTheRunningCore() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var ios = core.services().require(PlatformBootstrap.class);
            assertTrue(ios.bootstrap().success());
            assertTrue(ios.getLifecycleManager().isActive());
            // The diagnostics counter rises to one after the single successful bootstrap call.
            assertEquals(1, ios.getiOSDiagnostics().successfulBootstraps());

            ios.getBackgroundTaskScheduler().scheduleTask("refresh", 60_000);
            assertTrue(ios.getBackgroundTaskScheduler().isTaskScheduled("refresh"));
            ios.getNotificationRouter().handleNotificationPayload(Map.of("id", "n1", "title", "Friend online"));
            assertEquals("Friend online", ios.getNotificationRouter().getPendingNotifications().get(0).title());
            // A byte value stored under a key comes back with equal contents.
            assertTrue(ios.getSecurityBridge().storeSecureValue("token", new byte[] {7}));
            assertArrayEquals(new byte[] {7}, ios.getSecurityBridge().getSecureValue("token"));

            var cloud = ios.getCloudSyncAdapter();
            // syncAll reports 0 until data types have been synced, and 2 after the two
            // syncDataType calls below.
            assertEquals(0, cloud.syncAll().itemsSynced());
            assertTrue(cloud.syncDataType("worlds"));
            assertTrue(cloud.syncDataType("settings"));
            assertEquals(2, cloud.syncAll().itemsSynced());
            assertEquals("idle", cloud.getSyncStatus().state());

            var updates = ios.getUpdateBridge();
            assertFalse(updates.checkForUpdate().available());
            // Until an update is set, checkForUpdate reports none; setting one makes it available
            // with its version.
            updates.setLatestUpdate(new IOSUpdateInfo(true, "2.0.0", 1024, "New worlds"));
            assertEquals("2.0.0", updates.checkForUpdate().version());
            assertTrue(updates.isUpdateAvailable());

            ios.getConnectivityManager().setOnline(false);
            // Going offline leaves exactly one environment error.
            assertEquals(List.of("No network connectivity"), ios.validateEnvironment().errors());

            ios.shutdown();
            // The platform's own shutdown moves the lifecycle to TERMINATED, and core.shutdown in
            // finally still runs after it.
            assertEquals("TERMINATED", ios.getLifecycleManager().getState());
        } finally {
            core.shutdown();
        }
    }
}
