/*
 * Boots the core and drives the platform bootstrap service through its helpers: lifecycle state
 * and diagnostics, environment validation, a background scheduler, notifications, secret storage,
 * cloud sync with conflict resolutions, and update download and apply. Shutting the platform down
 * ends its lifecycle before the core itself shuts down in finally.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PlatformBootstrapTest {

    @TempDir
    Path configDir;

    @Test
    void theSteamDeckPlatformBootsSyncsResolutionsAndAppliesADownloadedUpdate() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var deck = core.services().require(PlatformBootstrap.class);
            assertTrue(deck.bootstrap().success());
            assertEquals("ACTIVE", deck.getLifecycleManager().getState());
            assertEquals(1, deck.getSteamDeckDiagnostics().successfulBootstraps());
            EnvValidation env = deck.validateEnvironment();
            // valid is expected to be true exactly when no errors are listed.
            assertEquals(env.valid(), env.errors().isEmpty());

            deck.getBackgroundTaskScheduler().schedule("backup", 300_000);
            assertEquals(1, deck.getBackgroundTaskScheduler().runPending());
            deck.getNotificationRouter().showNotification("Saved", null);
            // Notification ids start at 1, and a null second argument is accepted.
            assertEquals(1, deck.getNotificationRouter().getNotifications().get(0).id());
            assertTrue(deck.getSecurityBridge().storeSecret("steam", "s3cret"));
            assertEquals("s3cret", deck.getSecurityBridge().getSecret("steam"));

            var cloud = deck.getCloudSyncAdapter();
            // Each resolution counts as one item; the first sync sends both and the second finds
            // none left.
            assertTrue(cloud.resolveConflict("c1", "keep-local"));
            assertTrue(cloud.resolveConflict("c2", "keep-remote"));
            assertEquals(2, cloud.sync().itemsSynced());
            assertEquals(0, cloud.sync().itemsSynced(), "the resolutions went with the first sync");

            var updates = deck.getUpdateBridge();
            assertFalse(updates.checkForUpdates().available());
            // Apply fails until a version has been downloaded; once a payload is set, check
            // reports it, download and apply succeed, and progress ends at 100.
            assertFalse(updates.applyUpdate(), "nothing was downloaded");
            updates.setLatestPayload(new UpdatePayload(true, "2.0.0", 2048, "https://updates.invalid/2.0.0"));
            UpdatePayload payload = updates.checkForUpdates();
            assertTrue(updates.downloadUpdate(payload.version()));
            assertTrue(updates.applyUpdate());
            assertEquals(100.0, updates.getProgress());

            deck.shutdown();
            assertFalse(deck.getLifecycleManager().isActive());
        } finally {
            core.shutdown();
        }
    }
}
