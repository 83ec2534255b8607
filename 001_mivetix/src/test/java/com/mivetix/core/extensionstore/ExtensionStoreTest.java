/*
 * Covers publishing an extension, case-insensitive search, per-user installs and update detection.
 * An update is found when the registry holds a newer version than the one a user installed. After
 * uninstalling, the user has nothing left to check.
 */
package com.mivetix.core.extensionstore;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ExtensionStoreTest {

    @TempDir
    Path configDir;

    @Test
    void aPublishedExtensionIsInstalledAndItsNewVersionIsFound() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ExtensionStoreManager store = core.services().require(ExtensionStoreManager.class);
            Extension v1 = new Extension("zoom", "Zoom", "Zooms the view", "ann", "camera", "1.0");
            assertTrue(store.publishExtension(v1).success());
            // Publishing the same id a second time fails.
            assertFalse(store.publishExtension(v1).success(), "an id is published once");
            // Searching "CAMERA" finds the extension in category "camera", so matching ignores
            // case.
            assertEquals(List.of(v1), store.searchExtensions("CAMERA"));

            // Installing an unknown id, or an id the user already has, returns false.
            assertFalse(store.installExtension("joe", "ghost"));
            assertTrue(store.installExtension("joe", "zoom"));
            assertFalse(store.installExtension("joe", "zoom"));
            assertEquals(List.of("zoom"), store.getInstalledExtensions("joe"));
            assertFalse(store.checkForUpdates("joe").get(0).hasUpdate());

            // Version 1.1 is put straight into the registry while joe still has 1.0.
            // checkForUpdates then reports an update from 1.0 to 1.1.
            store.getRegistry().register(new Extension("zoom", "Zoom", "Zooms the view", "ann", "camera", "1.1"));
            UpdateInfo update = store.checkForUpdates("joe").get(0);
            assertTrue(update.hasUpdate());
            assertEquals("1.0", update.currentVersion());
            assertEquals("1.1", update.latestVersion());

            assertTrue(store.uninstallExtension("joe", "zoom"));
            // After uninstalling, joe has no installed extensions, so the update list is empty.
            assertEquals(List.of(), store.checkForUpdates("joe"));
        } finally {
            core.shutdown();
        }
    }
}
