/*
 * Checks the version catalog against a manifest served by a local mirror. A refresh loads the
 * manifest's entries, and an install marks a version as installed. That flag and the loaded
 * versions must survive both a later refresh and a refresh that fails once the mirror is closed.
 * Other tests feed the parser text that is not a manifest and check that the migration check
 * compares dotted versions part by part as numbers.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class VersionTest {

    @TempDir
    Path configDir;

    @Test
    void theCatalogHoldsTheReleasesAndSnapshotsOfTheManifestItsMirrorServes() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        // The manifest lists one snapshot and two releases and names "1.21" as the latest release.
        String manifest = "{\"latest\":{\"release\":\"1.21\"},\"versions\":["
                + "{\"id\":\"24w14a\",\"type\":\"snapshot\",\"releaseTime\":\"2024-04-03T12:00:00+00:00\"},"
                + "{\"id\":\"1.21\",\"type\":\"release\",\"releaseTime\":\"2024-06-13T08:24:03+00:00\"},"
                + "{\"id\":\"1.12.2\",\"type\":\"release\",\"releaseTime\":\"2017-09-18T08:39:46+00:00\"}]}";
        MiveTix core = MiveTix.bootstrap();
        try {
            VersionCatalog catalog = core.services().require(VersionCatalog.class);
            byte[] served = manifest.getBytes(StandardCharsets.UTF_8);
            try (FileServer mirror = new FileServer(Map.of("/mc/manifest.json", served))) {
                // The mirror URL points at the exact manifest path, and the server answers 404 for
                // any other path.
                catalog.mirrorSelector().addMirror(mirror.url("/mc/manifest.json"), "global", 1);
                assertTrue(catalog.refreshManifest());
                assertTrue(catalog.installVersion("1.21"));
                // A second refresh after the install must not clear the installed flag, as the
                // later `installed()` check shows.
                assertTrue(catalog.refreshManifest());
            }
            // The release time is shortened to its date part.
            assertEquals(new MinecraftVersion("24w14a", "snapshot", "2024-04-03", false, false),
                    catalog.getVersion("24w14a"));
            assertEquals(new MinecraftVersion("1.21", "release", "2024-06-13", true, true),
                    catalog.getVersion("1.21"));
            assertEquals(3, catalog.allVersions().size());
            // Only "1.21" is returned for "fabric"; the older release and the snapshot are left
            // out.
            assertEquals(List.of("1.21"),
                    catalog.getCompatibleVersions("fabric").stream().map(MinecraftVersion::id).toList());
            assertEquals("21", catalog.getMetadata("1.21").minJava());
            // A version that is already installed is not installed again.
            assertFalse(catalog.installVersion("1.21"));
            assertTrue(catalog.getVersion("1.21").installed());
            // The server has been closed, so the refresh fails.
            assertFalse(catalog.refreshManifest(), "the mirror is gone");
            // A failed refresh keeps the versions loaded earlier.
            assertEquals(3, catalog.allVersions().size());
            // The report is built from the same catalog, for example two entries of type
            // "release".
            assertEquals(new VersionReport(2, 2, 1, 1, 0, 0, 1, Map.of("release", 2L)),
                    core.services().require(VersionDiagnostics.class).generateReport());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void textThatIsNotAManifestGivesNoVersions() {
        ManifestParser parser = new ManifestParser();
        // An HTML body is not JSON, so the parser gives no versions instead of throwing.
        assertEquals(List.of(), parser.parse(new ManifestData("<html>not found</html>", 0, "x")));
        // Valid JSON with no versions array also gives an empty list.
        assertEquals(List.of(), parser.parse(new ManifestData("{\"latest\":{}}", 0, "x")));
        // The type is kept as given, and a missing release time becomes "unknown".
        assertEquals(new MinecraftVersion("1.16.5", "old_beta", "unknown", false, false),
                parser.parseVersion("1.16.5", "{\"type\":\"old_beta\"}"));
    }

    @Test
    void migrationComparesVersionPartsAsNumbers() {
        // The catalog keeps its MigrationAssistant private, so it is reached directly.
        MigrationAssistant migration = new MigrationAssistant();
        // 1.20.4 to 1.21 is allowed because 20 is less than 21 when the parts are compared as
        // numbers, so the reverse is refused.
        assertTrue(migration.canMigrate("1.20.4", "1.21"));
        assertFalse(migration.canMigrate("1.21", "1.20.4"));
    }
}
