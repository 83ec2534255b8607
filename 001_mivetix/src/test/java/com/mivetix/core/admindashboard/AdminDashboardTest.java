/*
 * Runs the admin dashboard's user, marketplace, billing and incident modules through a
 * bootstrapped core. It checks the summary view each module feeds, then the feature flags and the
 * audit log.
 */
package com.mivetix.core.admindashboard;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.supportcenter.SupportCenterManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AdminDashboardTest {

    @TempDir
    Path configDir;

    @Test
    void theAdminManagesUsersAssetsBillingAndIncidentsFromTheDashboard() {
        // Set before bootstrap so config goes to the temp folder.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            AdminDashboardManager admin = core.services().require(AdminDashboardManager.class);
            UserManagementModule users = admin.getUserManagementModule();
            users.addUser(new UserSummary("u1", "Joe", "joe@mail.test", "user", "ACTIVE", 1L));
            users.addUser(new UserSummary("u2", "Amy", "amy@mail.test", "user", "ACTIVE", 2L));
            assertTrue(users.suspendUser("u2", "spam"));
            // An unknown user id cannot be suspended.
            assertFalse(users.suspendUser("u3", "spam"));
            // Search ignores case: "JOE" finds Joe and not Amy.
            assertEquals(List.of("u1"), users.searchUsers("JOE").stream().map(UserSummary::userId).toList());
            UserManagementView view = admin.getUserManagement();
            // Suspending u2 leaves two users, one active and one suspended.
            assertEquals(List.of(2, 1, 1), List.of(view.totalUsers(), view.activeUsers(), view.suspendedUsers()));

            MarketplaceOversightModule assets = admin.getMarketplaceOversightModule();
            assets.addAsset(new AssetSummary("a1", "Sword", "ann", "PENDING", 1L));
            assets.addAsset(new AssetSummary("a2", "Shield", "ann", "PENDING", 2L));
            assertTrue(assets.approveAsset("a1"));
            assets.addAssetReport("a2", new ReportSummary("joe", "stolen", 3L));
            MarketplaceOversight oversight = admin.getMarketplaceOversight();
            // The approved a1 drops out of pending approvals, while a2 stays.
            assertEquals(List.of("a2"), oversight.pendingApprovals().stream().map(AssetSummary::assetId).toList());
            assertEquals(1, oversight.reportedAssets());

            BillingOverviewModule billing = admin.getBillingOverviewModule();
            long now = System.currentTimeMillis();
            billing.addTransaction(new TransactionSummary("t1", "u1", 10.0, now - 3_600_000L));
            // Timestamps are in milliseconds: 3_600_000 is one hour and 86_400_000 one day, so the
            // three sales are 1 hour, 10 days and 40 days old.
            billing.addTransaction(new TransactionSummary("t2", "u1", 5.0, now - 10L * 86_400_000L));
            billing.addTransaction(new TransactionSummary("t3", "u1", 2.0, now - 40L * 86_400_000L));
            // Traced: only t1 counts in the first two figures (10.0), t1 plus t2 gives 15.0, and
            // all three give 17.0.
            assertEquals(new RevenueSummary(10.0, 10.0, 15.0, 17.0), billing.getRevenueSummary());
            billing.addRefund(new RefundSummary("r1", "t2", 5.0, "broken", "PENDING"));
            billing.addRefund(new RefundSummary("r2", "t3", 2.0, "late", "PENDING"));
            assertTrue(billing.approveRefund("r1"));
            // 17.0 is the total of all three transactions; r1 is approved and r2 is left pending.
            assertEquals(new BillingOverview(17.0, 0.0, 1, 0), admin.getBillingOverview());

            IncidentManagementModule incidents = admin.getIncidentManagementModule();
            incidents.reportIncident("Login down", "No sign-ins", "HIGH");
            incidents.reportIncident("Slow shop", "Pages load slowly", "LOW");
            // Incidents are addressed by their title here.
            incidents.updateIncidentStatus("Login down", "RESOLVED");
            IncidentManagementModule.IncidentManagement incidentView = admin.getIncidentManagement();
            assertEquals(1, incidentView.activeIncidents().size());
            // Slow shop stays active, and Login down counts as resolved today.
            assertEquals(1, incidentView.resolvedToday());

            // Opened through the separate support service before the overview is read.
            core.services().require(SupportCenterManager.class).createTicket("u1", "Refund", "Charged twice", "billing");
            // 2 matches the user total and 10.0 the first revenue figure above.
            assertEquals(new DashboardOverview(2, 1, 1, 1, 10.0, 99.9), admin.getOverview());
            admin.setFeatureFlag("shop", true);
            // Setting a flag writes an audit entry, which is read back at index 0.
            assertEquals("feature_flag:shop=true", admin.getAuditViewer().get(0).details());
            assertTrue(admin.getFeatureFlags().get("shop"));
        } finally {
            core.shutdown();
        }
    }
}
