/*
 * Exercises the companion manager from the running core: login, project sync, notifications, a
 * dashboard built from these parts, remote actions and the marketplace. A second test gives the
 * marketplace a custom store so that a paid purchase can be seen.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CompanionManagerTest {

    @TempDir
    Path configDir;

    @Test
    void theCompanionSignsInSyncsShowsItsDashboardAndRunsActionsThroughTheRunningCore() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var companion = core.services().require(CompanionManager.class);
            assertTrue(companion.initialize());
            // A blank token is refused, and a non-blank one logs in.
            assertFalse(companion.accountController().login(" "));
            assertTrue(companion.accountController().login("token-1"));

            var project = new CloudProject("p-1", "Castle", 1L);
            companion.projectSyncManager().updateProject("p-1", project);
            // The one project placed in the sync manager is what syncAll counts.
            assertEquals(1, companion.syncAll().synced());
            companion.notificationManager().handleNotification("build finished");
            var dashboard = companion.getDashboard();
            assertEquals(companion.accountController().getProfile(), dashboard.profile());
            assertEquals(List.of(project), dashboard.projects());
            // The dashboard gathers the profile, the projects, the unread count and the last sync
            // result from the sub-managers.
            assertEquals(1, dashboard.unreadNotifications());
            assertEquals(1, dashboard.lastSync().synced());
            companion.notificationManager().markRead(companion.notificationManager().getNotifications().get(0).id());
            assertEquals(0, companion.getDashboard().unreadNotifications());
            companion.notificationManager().handleNotification("sync done");
            // The newer notification sits at index 0, so get(1) is the older one, which is already
            // read; marking it keeps the order unchanged.
            companion.notificationManager().markRead(companion.notificationManager().getNotifications().get(1).id());
            assertEquals("sync done", companion.notificationManager().getNotifications().get(0).body(), "order kept");

            var action = companion.remoteActionManager().queueAction("backup", Map.of("world", "w-1"));
            // Executing a queued action removes it from the pending list and is counted in the
            // diagnostics report.
            assertTrue(companion.executeRemoteAction(action.id()));
            assertTrue(companion.remoteActionManager().getPendingActions().isEmpty());
            assertEquals(1, companion.diagnostics().generateReport().totalRemoteActions());
            // An unknown action id is refused with false.
            assertFalse(companion.executeRemoteAction("no-such-action"));

            var store = companion.marketplaceClient();
            assertEquals(List.of("Hero Cape"), store.search("cape").stream().map(StoreItem::name).toList());
            var receipt = store.purchase("item_1");
            // The store wired into the core does not report payment, so there is no transaction id
            // and nothing is recorded as purchased.
            assertFalse(receipt.success(), "the store stand-in answers unpaid");
            assertNull(receipt.transactionId());
            assertTrue(store.getPurchases().isEmpty());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aPaidItemGetsAReceiptAndAnUnknownOneDoesNot() {
        // This store pays only items with a price above zero.
        var store = new MarketplaceClient(new AppStore() {
            @Override
            public boolean pay(StoreItem item) {
                return item.price() > 0;
            }
        });
        assertTrue(store.purchase("item_2").success());
        // An unknown item id fails, and only the successful purchase is recorded.
        assertFalse(store.purchase("item_9").success());
        assertEquals(List.of("item_2"), store.getPurchases());
    }
}
