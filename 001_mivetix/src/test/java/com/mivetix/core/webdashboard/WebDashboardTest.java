/*
 * Builds one user's dashboard from the notification, sync, project, subscription, marketplace and
 * security parts of `DashboardManager`, then runs actions through it. The core comes up with
 * seeded data, since "proj_1", two projects and "asset_2" exist without the test creating them.
 * `getDashboardData` gathers the unread count, sync status, projects and subscription into one
 * snapshot, and the diagnostics report counts the actions that were run.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WebDashboardTest {

    @TempDir
    Path configDir;

    @Test
    void theDashboardShowsAUsersNotificationsSyncProjectsAndActions() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            DashboardManager dashboard = core.services().require(DashboardManager.class);
            NotificationCenter notifications = dashboard.notificationCenter();
            notifications.sendNotification("joe", "Welcome", "Hello", null);
            notifications.sendNotification("joe", "Sale", "50% off", "promo");
            // Index 1 is the first notification sent, "Welcome", as the later check shows, so the
            // list puts the newest first, and Welcome is marked read.
            notifications.markRead(notifications.getNotifications("joe").get(1).id());
            assertTrue(dashboard.syncManager().requestSync("joe"));
            dashboard.projectHub().renameProject("proj_1", "Castle Build 2");

            WebDashboardData data = dashboard.getDashboardData("joe");
            // Only "Sale" is still unread.
            assertEquals(1, data.unreadNotifications());
            assertEquals("Welcome", notifications.getNotifications("joe").get(1).title());
            // The sync requested above has set a last sync time.
            assertTrue(data.syncStatus().lastSyncTime() > 0);
            assertEquals(1, dashboard.syncManager().getSyncHistory("joe").size());
            assertEquals(2, data.projects().size());
            assertEquals("Castle Build 2", dashboard.projectHub().getProject("proj_1").name());
            assertEquals("free", data.subscription().tier());

            // "asset_2" exists in the seeded library, while "asset_9" does not, so its download is
            // refused.
            assertTrue(dashboard.marketplaceLibrary().requestDownload("asset_2", "joe_pc"));
            assertFalse(dashboard.marketplaceLibrary().requestDownload("asset_9", "joe_pc"));
            dashboard.securityManager().addSession("joe", new SessionInfo("s1", true));
            assertTrue(dashboard.securityManager().revokeSession("s1"));
            // The revoked session is no longer counted as active.
            assertEquals(0, dashboard.securityManager().getSecurityStatus("joe").activeSessions());
            dashboard.securityManager().addSession("joe", new SessionInfo("s2", false));
            // A session added with `false` is not listed as active.
            assertEquals(List.of(), dashboard.securityManager().getActiveSessions("joe"));

            ActionResult result = dashboard.executeAction("open", Map.of("page", "shop"));
            assertTrue(result.success());
            // A null action name fails instead of throwing.
            assertFalse(dashboard.executeAction(null, Map.of()).success());
            // The report counts one action, so the failed null action is not included.
            assertEquals(1, dashboard.webDiagnostics().generateReport().actions());
        } finally {
            core.shutdown();
        }
    }
}
