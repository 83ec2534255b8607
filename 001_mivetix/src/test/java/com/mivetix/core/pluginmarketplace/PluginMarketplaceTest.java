/*
 * Walks the plugin marketplace services of a bootstrapped core in one pass: signature scanning,
 * catalog search, download from a local HTTP file server, install, licence checks and reviews.
 * Downloads are written under plugins/<id>/<version>.jar inside the config directory. Install
 * succeeds once per id and only after a finished download. Ids whose download failed are collected
 * in attempt order, both an id missing from the catalog and one whose server is no longer running.
 */
package com.mivetix.core.pluginmarketplace;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.update.FileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PluginMarketplaceTest {

    @TempDir
    Path configDir;

    @Test
    void aPluginIsScannedDownloadedInstalledAndReviewedButNeverLicensedWithoutALicence() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            SecurityScanner scanner = core.services().require(SecurityScanner.class);
            // A plugin with no registered signature scans unsafe with exactly one threat.
            SecurityScanner.ScanResult unsigned = scanner.scan("minimap");
            assertFalse(unsigned.safe());
            assertEquals(List.of("No digital signature"), unsigned.threats());
            // A blank id adds an invalid-id threat ahead of the missing-signature one, so the
            // threats come out in that check order.
            assertEquals(List.of("Invalid plugin ID", "No digital signature"), scanner.scan(" ").threats());
            // After a signature is registered the next scan is safe. The earlier unsafe scan still
            // leaves isVerified false, and verifying with a different signature value fails.
            scanner.addSignature("minimap", "sig-1");
            assertTrue(scanner.scan("minimap").safe());
            assertFalse(scanner.isVerified("minimap"), "one unsafe scan keeps it unverified");
            assertFalse(scanner.verifySignature("minimap", "sig-2"));

            DownloadManager downloads = core.services().require(DownloadManager.class);
            // The catalog version "1.2" becomes the jar file name on both the server path and the
            // local path.
            downloads.getCatalogManager().addPlugin(new CatalogManager.MarketplacePlugin("minimap", "Minimap",
                    "ann", "hud", "1.2", "1.21", 0, 0, false, "A small map"));
            // Install is refused while the plugin is only in the catalog and has no finished
            // download.
            assertFalse(downloads.install("minimap"), "only a finished download installs");
            // Compass has a null description. The search for "small map" must not fail on it and
            // matches only minimap.
            downloads.getCatalogManager().addPlugin(new CatalogManager.MarketplacePlugin("compass", "Compass",
                    "ann", "hud", "1.0", "1.21", 0, 0, false, null));
            assertEquals(List.of("minimap"), downloads.getCatalogManager().search("small map").stream()
                    .map(CatalogManager.MarketplacePlugin::id).toList());
            // Four arbitrary bytes are served as the jar and compared byte for byte after the
            // download.
            byte[] jar = {'P', 'K', 3, 4};
            // The server only runs inside this try block, so downloads after it reach a closed
            // address.
            try (FileServer server = new FileServer(Map.of("/p/minimap/1.2.jar", jar))) {
                // The base URL ends in /p/, and the manager appends id and version to reach
                // /p/minimap/1.2.jar.
                downloads.setBaseUrl(server.url("/p/"));
                DownloadManager.PluginDownloadResult result = downloads.download("minimap");
                assertEquals(configDir.resolve("plugins/minimap/1.2.jar").toString(), result.path());
                assertArrayEquals(jar, Files.readAllBytes(Path.of(result.path())));
            }
            // The first install after a finished download succeeds; installing the same id again
            // is refused.
            assertTrue(downloads.install("minimap"));
            assertFalse(downloads.install("minimap"));
            // ghost is not in the catalog, so its download fails and is recorded as failed.
            assertFalse(downloads.download("ghost").success());
            downloads.getCatalogManager().addPlugin(new CatalogManager.MarketplacePlugin("radar", "Radar",
                    "ann", "hud", "2.0", "1.21", 0, 0, false, "Shows players"));
            // radar is in the catalog, but the server is closed, so the download fails and install
            // is refused.
            assertFalse(downloads.download("radar").success(), "server stopped: unreachable");
            assertFalse(downloads.install("radar"));
            // Failed ids are listed in the order their downloads were attempted.
            assertEquals(List.of("ghost", "radar"), downloads.failedDownloads());

            LicenseManager licences = core.services().require(LicenseManager.class);
            // No licence was ever issued, so each licence query answers false.
            assertFalse(licences.isLicensed("minimap", "joe"));
            assertFalse(licences.validateLicense("any-key"));
            assertFalse(licences.revokeLicense("any-key"));

            ReviewManager reviews = core.services().require(ReviewManager.class);
            // A null comment is accepted and later read back as an empty string. A rating of 0 is
            // rejected, so the average is (5 + 2) / 2 = 3.5.
            assertTrue(reviews.addReview("minimap", "joe", 5, null));
            assertTrue(reviews.addReview("minimap", "amy", 2, "slow"));
            assertFalse(reviews.addReview("minimap", "amy", 0, "bad"));
            assertEquals(3.5, reviews.getAverageRating("minimap"));
            assertEquals("", reviews.getPlayerReview("minimap", "joe").comment());
        } finally {
            core.shutdown();
        }
    }
}
