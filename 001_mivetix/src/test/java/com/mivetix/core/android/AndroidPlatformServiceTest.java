/*
 * Checks the Android platform service supplied by the bootstrapped core. Initialization moves the
 * lifecycle to foreground, and declared permissions are granted while others are refused. The
 * connectivity, storage, keystore, notification and power bridges answer from local state or the
 * host file system, and shutdown ends in DESTROYED. The second test builds the service by hand
 * with a lifecycle whose start throws, and checks that the failure is counted and returned as
 * false.
 */
package com.mivetix.core.android;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AndroidPlatformServiceTest {

    @TempDir
    Path configDir;

    @Test
    void thePlatformStartsGrantsTheDeclaredPermissionsAndAnswersThroughItsBridges() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var android = core.services().require(AndroidPlatformService.class);
            assertTrue(android.initialize());
            assertTrue(android.getLifecycleCoordinator().isForeground());

            var permissions = android.getPermissionManager();
            // Before any request the required set is incomplete; INTERNET and ACCESS_NETWORK_STATE
            // are granted on request, CAMERA is refused, and after the two grants the required set
            // is complete.
            assertFalse(permissions.hasRequiredPermissions());
            assertTrue(permissions.requestPermission("android.permission.INTERNET"));
            assertTrue(permissions.requestPermission("android.permission.ACCESS_NETWORK_STATE"));
            assertFalse(permissions.requestPermission("android.permission.CAMERA"), "no user answers the prompt");
            assertTrue(permissions.hasRequiredPermissions());

            // Connectivity is set by hand, and both isOnline and the capabilities snapshot read
            // that same monitor.
            android.getConnectivityMonitor().setOnline(false);
            assertFalse(android.isOnline());
            DeviceCaps caps = android.checkCapabilities();
            assertFalse(caps.online());
            // The ABI is compared against DeviceCaps.machineAbi(), so the check holds on any host
            // architecture.
            assertEquals(DeviceCaps.machineAbi(), caps.abi());

            // The storage figures come from the user home directory, so total space must equal
            // that volume's total and free space must lie between zero and the total.
            File home = new File(System.getProperty("user.home"));
            AndroidStorage storage = android.getStorageInfo();
            assertEquals(home.getTotalSpace(), storage.totalBytes());
            assertTrue(storage.freeBytes() > 0 && storage.freeBytes() <= storage.totalBytes());

            // A stored key is read back byte for byte under the same alias.
            assertTrue(android.getKeystoreBridge().storeKey("session", new byte[] {1, 2}));
            assertArrayEquals(new byte[] {1, 2}, android.getKeystoreBridge().getKey("session"));
            android.getNotificationBridge().createChannel("game", "Game", null);
            android.getNotificationBridge().sendNotification("game", "Ready", "World loaded");
            assertEquals(1, android.getNotificationBridge().notificationCount());
            android.getPowerManagerBridge().setBatteryLevel(40);
            android.getPowerManagerBridge().setPowerSaveMode(true);
            // Level 40 with power save on gives BatteryInfo(40, false, true); the middle field
            // stays false here.
            assertEquals(new BatteryInfo(40, false, true), android.getBatteryStatus());

            android.shutdown();
            assertEquals("DESTROYED", android.getLifecycleCoordinator().getState());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aFailingStartIsRecordedAndReportedAsFalse() {
        // An anonymous subclass overrides onStart to throw, so a start failure can be produced
        // without a device.
        var lifecycle = new LifecycleCoordinator() {
            @Override
            public void onStart() {
                throw new IllegalStateException("no surface");
            }
        };
        var diagnostics = new AndroidDiagnostics();
        var android = new AndroidPlatformService(lifecycle, new KeystoreBridge(), new PermissionManager(),
                new StorageResolver(new File(".")), new ConnectivityMonitor(), new NotificationBridge(),
                new PowerManagerBridge(), diagnostics);
        // initialize catches the failure and returns false, recording one error and no startup.
        assertFalse(android.initialize());
        assertEquals(1, diagnostics.errorCount());
        assertEquals(0, diagnostics.startupCount());
    }
}
