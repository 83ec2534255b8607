/*
 * Drives the content delivery service through the core. An asset is stored at the origin,
 * replicated to edges and served by region, with downloads measured per region and overall. The
 * asset is then packed into release manifests that are signed and checked with an EC key pair. A
 * second test uses a standalone manager to cover cache headers and invalidation.
 */
package com.mivetix.core.cdn;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CDNTest {

    @TempDir
    Path configDir;

    @Test
    void assetsAreStoredReplicatedToEdgesServedByRegionAndShippedInSignedManifests() throws Exception {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CDNManager cdn = core.services().require(CDNManager.class);
            assertTrue(cdn.originStore().storeAsset("client.jar", new byte[100], "sum"));
            // Storing again under the same name replaces the asset, so the total is 60, not 160.
            assertTrue(cdn.originStore().storeAsset("client.jar", new byte[60], "sum2"));
            assertEquals(60, cdn.originStore().getTotalSize());
            // No edge holds the asset yet, so there is no download URL.
            assertNull(cdn.getDownloadUrl("client.jar"));
            // All three edges accept the copy.
            assertEquals(3, cdn.edgeReplicator().replicateToAll("client.jar").stream()
                    .filter(ReplicationResult::success).count());
            assertTrue(cdn.getDownloadUrl("client.jar").endsWith(".edgehost.example/assets/client.jar"));
            // After the mirror switch the asset is listed on two edges, one fewer than before.
            assertTrue(cdn.switchMirror("client.jar"));
            assertEquals(2, cdn.edgeReplicator().getReplicatedEdges("client.jar").size());

            // This pause makes the first eu-west download, timed from when its URL was handed out,
            // take at least 30 ms. The second download adds about 0, so the region's average stays
            // at or above 15.
            Thread.sleep(30);
            cdn.recordDownload("client.jar", "eu-west", 60);
            cdn.recordDownload("client.jar", "eu-west", 40);
            cdn.recordDownload("client.jar", "us-east", 60);
            RegionalStats eu = cdn.downloadTracker().getRegionalStats().get("eu-west");
            // The two eu-west downloads add up to 2 downloads and 60 + 40 = 100 bytes.
            assertEquals(List.of(2L, 100L), List.of(eu.downloads(), eu.bytes()));
            assertTrue(eu.averageLatencyMs() >= 15, "the first download took the time since its URL");
            // The us-east download follows another download of the same asset, and its latency
            // counts as 0.
            assertEquals(0.0, cdn.downloadTracker().getRegionalStats().get("us-east").averageLatencyMs());
            CDNMetrics metrics = cdn.getMetrics();
            assertEquals(List.of(3L, 160L, 3),
                    List.of(metrics.totalDownloads(), metrics.totalBytes(), metrics.activeEdges()));
            // The overall average is taken over all three downloads: eu-west's total latency (its
            // average times 2) plus 0 for us-east, divided by 3.
            assertEquals(eu.averageLatencyMs() * 2 / 3, metrics.averageLatencyMs(), 1e-9);
            CDNHealth health = cdn.getHealth();
            assertEquals(List.of("healthy", 3, metrics.averageLatencyMs()),
                    List.of(health.status(), health.activeEdges(), health.latencyMs()));
            // Uptime is measured from when the CDN started, so the 30 ms pause sets its lower
            // bound.
            assertTrue(health.uptimeMs() >= 30 && health.uptimeMs() < 60_000, "since the CDN started");

            ReleaseManifest release = cdn.manifestGenerator().generateManifest("r1", List.of("client.jar"));
            KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
            Base64.Encoder base64 = Base64.getEncoder();
            // Keys are passed as Base64 text of their standard encodings, which getEncoded gives
            // as PKCS#8 for the private key and X.509 for the public key.
            SignedManifest signed = cdn.manifestGenerator().signManifest(release,
                    base64.encodeToString(keys.getPrivate().getEncoded()));
            assertTrue(cdn.manifestGenerator().verifyManifest(signed, base64.encodeToString(keys.getPublic().getEncoded())));
            String otherKey = base64.encodeToString(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded());
            // A public key from a different pair does not verify the signature.
            assertFalse(cdn.manifestGenerator().verifyManifest(signed, otherKey));
            assertEquals(release, cdn.getManifest("r1"));
            assertNull(cdn.getManifest("r2"));
            // The total size is taken from the stored 60-byte asset.
            assertEquals(60, release.totalSize());
            // The checksum follows the asset's bytes: the same contents give the same checksum,
            // and storing new contents changes it.
            assertEquals(release.checksum(), cdn.manifestGenerator().generateManifest("r1", List.of("client.jar")).checksum());
            cdn.originStore().storeAsset("client.jar", "other".getBytes(), "sum4");
            assertNotEquals(release.checksum(),
                    cdn.manifestGenerator().generateManifest("r1", List.of("client.jar")).checksum(), "contents changed");
        } finally {
            core.shutdown();
        }
    }

    @Test
    void cacheEntriesExpireAndInvalidationCountsAsAMiss() {
        // The manager is built without the core, so only its own cache and diagnostics are
        // involved.
        CDNManager cdn = new CDNManager();
        cdn.cacheManager().setCacheHeader("a", 300);
        // A negative max age is stored and returned as given.
        cdn.cacheManager().setCacheHeader("b", -1);
        assertEquals(300, cdn.cacheManager().getCacheHeader("a"));
        assertEquals(-1, cdn.cacheManager().getCacheHeader("b"));
        // Invalidation succeeds once, and the second call finds nothing. Of the two calls, exactly
        // one is counted as a cache miss.
        assertTrue(cdn.invalidateCache("a"));
        assertFalse(cdn.invalidateCache("a"));
        assertEquals(1, cdn.diagnostics().totalCacheMisses());
    }
}
