/*
 * One test boots the core and takes each UI service from its container in turn. It drives
 * navigation history, theme tokens, dialogs, the command palette, settings pages, search
 * providers, notifications, cloud sync conflicts, marketplace browsing and navigation diagnostics.
 * Each step checks the state a user would see next.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.crossplatformui.SearchComponents.SearchResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CrossPlatformUITest {

    @TempDir
    Path configDir;

    @Test
    void aUserNavigatesThemesSearchesRunsCommandsAndReadsNotificationsThroughTheRunningCore() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ServiceContainer services = core.services();
            var shell = services.require(NavigationShell.class);
            shell.navigate("home", Map.of());
            shell.navigate("settings", Map.of("tab", "video"));
            // Going back returns to the previous route, and going forward restores the one just
            // left.
            shell.goBack();
            assertEquals("home", shell.getCurrentRoute());
            shell.goForward();
            assertEquals("settings", shell.getCurrentRoute());

            var themes = services.require(ThemeEngine.class);
            themes.setTheme("light");
            themes.setToken("accent.primary", "#0055ff");
            assertEquals("light", themes.getTheme());
            assertEquals("#0055ff", themes.resolveColor("accent.primary"));
            // A token that was never set resolves to "#000000".
            assertEquals("#000000", themes.resolveColor("no.such.token"));

            var dialogs = services.require(DialogFramework.class);
            var dialog = dialogs.showDialog("confirm", "Quit?", "Leave the world?", List.of("Yes", "No"));
            // The first button counts as selected when nothing else has been chosen.
            assertEquals("Yes", dialog.selectedButton());
            dialogs.dismiss(dialog.id());
            assertFalse(dialogs.isShowing());

            var palette = services.require(CommandPalette.class);
            palette.registerCommand("world.save", "Save world", "World", "Ctrl+S");
            assertEquals(1, palette.searchCommands("world").size());
            assertTrue(palette.executeCommand("world.save"));
            // Executing an unregistered command returns false and leaves no history entry.
            assertFalse(palette.executeCommand("world.delete"));
            assertEquals(List.of("world.save"), palette.getCommandHistory());

            var pages = services.require(SettingsPageRenderer.class);
            pages.registerPage("video", "Video", "graphics");
            // Rendering builds a "general" section reading "General settings for " plus the page
            // title. An unregistered page renders as null.
            assertEquals("General settings for Video", pages.renderPage("video").sections().get("general"));
            assertNull(pages.renderPage("audio"));

            var search = services.require(SearchComponents.class);
            search.setSearchProvider("worlds", q -> List.of(new SearchResult("w1", "Castle " + q, "", "worlds", 0.4)));
            search.setSearchProvider("mods", q -> List.of(new SearchResult("m1", "Mod " + q, "", "mods", 0.9)));
            assertEquals(List.of("w1"), search.search("castle", "worlds").stream().map(SearchResult::id).toList());
            // A named category queries only that provider. A null category merges all providers
            // and sorts by score, so m1 at 0.9 comes before w1 at 0.4.
            assertEquals(List.of("m1", "w1"), search.search("castle", null).stream().map(SearchResult::id).toList());
            // The earlier query "castle" is offered as a suggestion for the prefix "cas".
            assertEquals(List.of("castle"), search.suggest("cas"));

            var notifications = services.require(NotificationCenterUI.class);
            notifications.sendNotification("Friend", "Alex is online", "social");
            notifications.markAllRead();
            assertEquals(0, notifications.unreadCount());

            var sync = services.require(CloudSyncStatusUI.class);
            sync.recordChange("settings", "fov=90");
            sync.addConflict("settings", "fov=90", "fov=70");
            // The first conflict's id is "conflict_0". Resolving it leaves no conflicts in the
            // status.
            sync.resolveConflict("conflict_0", "keep-local");
            assertEquals(0, sync.getSyncStatus().conflicts());

            var market = services.require(MarketplaceBrowserUI.class);
            assertEquals(3, market.browseCategory("maps").size());
            assertTrue(market.search("skins").stream().allMatch(i -> i.category().equals("skins")));

            var diagnostics = services.require(UIDiagnostics.class);
            diagnostics.recordNavigation("home");
            diagnostics.recordNavigation("home");
            // Each recorded visit adds one to its route, so two visits to home give 2L.
            assertEquals(Map.of("home", 2L), diagnostics.generateReport().mostVisited());
        } finally {
            core.shutdown();
        }
    }
}
