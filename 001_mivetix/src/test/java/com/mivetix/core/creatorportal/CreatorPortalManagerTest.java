/*
 * Tests for CreatorPortalManager. The first boots the core and follows one creator through
 * projects, asset uploads, a published release, sales analytics, revenue totals and the
 * diagnostics report. The second builds the portal from its five parts directly. It shows that
 * calls naming an unknown project are refused and that each refusal is counted in diagnostics.
 */
package com.mivetix.core.creatorportal;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CreatorPortalManagerTest {

    @TempDir
    Path configDir;

    @Test
    void creatorPublishesAReleaseUploadsAnAssetAndSeesSalesAsRevenue() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CreatorPortalManager portal = core.services().require(CreatorPortalManager.class);
            CreatorProject pack = portal.createProject("alice", "Castle Pack", "resourcepack");
            CreatorProject map = portal.createProject("alice", "Sky Map", "map");
            portal.createProject("bob", "Other", "map");

            // The content type depends on the extension's case: "logo.png" maps to image/png,
            // while "LOGO.PNG" falls back to application/octet-stream.
            assertEquals("image/png", portal.uploadAsset(pack.id(), "logo.png", 2048).contentType());
            assertEquals("application/octet-stream", portal.uploadAsset(pack.id(), "LOGO.PNG", 1).contentType());
            ReleaseRecord release = portal.createRelease(pack.id(), "1.0.0", "First");
            assertTrue(portal.publishRelease(release.id()));
            assertEquals("published", portal.getReleaseManager().getRelease(release.id()).status());

            portal.getAnalytics().recordDownload(pack.id());
            portal.getAnalytics().recordSale(pack.id(), 4.99);
            portal.getAnalytics().recordSale(pack.id(), 4.99);
            portal.getAnalytics().recordSale(map.id(), 2.00);
            // Analytics for pack: one download, two sales and 4.99 + 4.99 = 9.98 revenue.
            assertEquals(new ProjectAnalytics(pack.id(), 1, 2, 9.98), portal.getAnalytics(pack.id()));
            // alice's revenue sums across both her projects: 4.99 + 4.99 + 2.00 = 11.98 over three
            // sales, about 3.993 each. The tolerance absorbs double rounding.
            RevenueSummary revenue = portal.getRevenue("alice");
            assertEquals(11.98, revenue.totalRevenue(), 1e-9);
            assertEquals(11.98 / 3, revenue.averageSale(), 1e-9);
            assertEquals(9.98, revenue.topProjectRevenue(), 1e-9);
            // bob owns a project but has no sales, so his total is 0.0.
            assertEquals(0.0, portal.getRevenue("bob").totalRevenue());
            assertEquals(2, portal.listProjects("alice").size());
            portal.createRelease(pack.id(), "1.1.0", "Draft");
            // Counts after three projects and two releases, only one of them published, with no
            // errors.
            assertEquals(new CreatorPortalReport(3, 1, 2, 0), portal.getDiagnostics().generateReport());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void unknownProjectIsRefusedAndCountedAsAnError() {
        CreatorPortalManager portal = new CreatorPortalManager(new ProjectManager(), new ReleaseManager(),
                new AssetManager(), new CreatorAnalytics(), new CreatorDiagnostics());

        assertThrows(IllegalArgumentException.class, () -> portal.createRelease("missing", "1.0", ""));
        assertThrows(IllegalArgumentException.class, () -> portal.uploadAsset("missing", "a.zip", 1));
        // Both refused calls appear in the last count of the report.
        assertEquals(new CreatorPortalReport(0, 0, 0, 2), portal.getDiagnostics().generateReport());
        assertTrue(portal.getReleaseManager().getProjectReleases("missing").isEmpty());
        assertFalse(portal.publishRelease("missing"));
    }
}
