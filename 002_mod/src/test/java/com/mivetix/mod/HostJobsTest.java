/*
 * Drives the mod end to end through a StandInHost. start() builds a temporary game directory with
 * cloud and settings files, starts a local CloudSyncServer and boots the host. It also captures
 * the first screen and HUD text before any test acts. Each test sends text commands to host.run
 * (press, click, type, drag, scroll, tick, mouse, hold) and asserts on the text returned for
 * screen, hud, chat or sent. With a per-class lifecycle all tests share one host, core and config
 * directory, so tests that flip a shared toggle press it again or reset it, and stop() quits
 * everything once at the end.
 */
package com.mivetix.mod;

import com.mivetix.api.cloud.CloudConfig;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.macro.MacroEngine;
import com.mivetix.core.notification.NotificationCenter;
import com.mivetix.mod.cloud.CloudSyncImpl;
import com.mivetix.mod.config.ConflictDetector;
import com.mivetix.mod.feature.crosshair.CrosshairManager;
import com.mivetix.mod.feature.freelook.FreelookFeature;
import com.mivetix.mod.feature.fullbright.FullbrightFeature;
import com.mivetix.mod.feature.waypoints.WaypointManager;
import com.mivetix.mod.feature.zoom.ZoomFeature;
import com.mivetix.mod.mixin.FreelookMixin;
import com.mivetix.mod.mixin.FullbrightMixin;
import com.mivetix.mod.mixin.ZoomMixin;
import com.mivetix.mod.modmenu.FeatureRegistry;
import com.mivetix.mod.modmenu.FeatureToggleWidget;
import net.fabricmc.loader.StandInHost;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.CloudSyncServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The mod's jobs, run as a player would: through the stand-in host running the mod.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HostJobsTest {

    /**
     * Root for everything the host writes: the core's config under "core", a separate user.home
     * under "home", and the property files the tests read back from "config".
     */
    Path gameDir;
    StandInHost host;
    /**
     * Cloud endpoint that the cloud properties point at; it is started on port 0, so the system
     * picks a free port and port() reports it.
     */
    CloudSyncServer syncServer;
    /**
     * Captured right after boot, before any test presses a key, so the load message and title
     * button can be checked whatever order the tests run in.
     */
    String startScreen;
    String startHud;

    @BeforeAll
    void start(@TempDir Path dir) throws Exception {
        gameDir = dir;
        // Both properties are set before the host starts, so the core's config directory and
        // user.home resolve inside the temporary directory; the macro test later lists
        // gameDir/core/macros because of this.
        System.setProperty("hero.client.config.dir", gameDir.resolve("core").toString());
        System.setProperty("user.home", gameDir.resolve("home").toString());
        syncServer = CloudSyncServer.start(0);
        Files.createDirectories(gameDir.resolve("config"));
        // Written before the host starts so cloud sync loads this endpoint and token; the waypoint
        // test then talks to syncServer through them.
        Files.writeString(gameDir.resolve("config/mivetix_cloud.properties"),
                "endpoint=http://127.0.0.1:" + syncServer.port() + "\nauthToken=t0ken\n");
        // Saving perf.fps_optimizer=false before boot lets settingsAreSavedInHeroConfig check that
        // a value stored before start shows as OFF.
        Files.writeString(gameDir.resolve("config/mivetix_settings.properties"), "perf.fps_optimizer=false\n");
        host = StandInHost.start(gameDir.toFile());
        startScreen = host.run("screen");
        startHud = host.run("hud");
    }

    @AfterAll
    void stop() {
        // The host is quit before the server stops, so anything it sends while shutting down still
        // has an endpoint.
        host.run("quit");
        syncServer.stop();
    }

    /**
     * Returns the screen text after the key so callers can check which screen the keybind opened.
     */
    private String press(String key) {
        host.run("press " + key);
        return host.run("screen");
    }

    @Test
    void startBringsUpTheCoreTheModulesAndTheTitleButton() {
        assertTrue(MiveTix.getInstance().isRunning());
        // Fourteen modules are expected to be loaded, and every one of them enabled.
        assertEquals(14, MiveTixMod.getBootstrap().modules().all().size());
        assertEquals(14, MiveTix.getInstance().moduleManager().enabledCount());
        assertTrue(startHud.contains("Hero Client v1.9.5 loaded successfully!"), startHud);
        assertTrue(startScreen.contains("[1] button \"Hero Client\""), startScreen);
        // A new class_442 is passed to method_1507 before the click, so the click finds the
        // labelled title button whatever screen earlier tests left open.
        host.client().method_1507(new net.minecraft.class_442());
        host.run("click Hero Client");
        assertTrue(host.run("screen").startsWith("== Hero Dashboard =="));
    }

    @Test
    void keybindsRouteToTheirScreensAndAnUnknownNameGivesANotice() {
        // Maps each keybind name to the title its screen text starts with; several social keys
        // share the Social Hub. Map.ofEntries has no fixed order, which is harmless because each
        // assertion stands alone and names its key on failure.
        Map<String, String> screens = Map.ofEntries(Map.entry("dashboard", "Hero Dashboard"),
                Map.entry("social_menu", "Social Hub"), Map.entry("friends", "Social Hub"),
                Map.entry("guilds", "Social Hub"), Map.entry("marketplace", "Marketplace"),
                Map.entry("profile", "Player Profile"), Map.entry("inventory", "Inventory Tools"),
                Map.entry("performance", "Performance Monitor"), Map.entry("screenshot", "Screenshot Studio"),
                Map.entry("replay", "Replay Studio"), Map.entry("notifications", "Notifications"),
                Map.entry("macro", "Macros"), Map.entry("voice", "Voice Chat"),
                Map.entry("commands", "Command Palette"), Map.entry("creator", "Creator Toolkit"),
                Map.entry("mod_menu", "MiveTix"), Map.entry("hud_editor", "HUD Editor"));
        screens.forEach((key, title) -> assertTrue(press(key).startsWith("== " + title), key));
        // The backup key opens no screen; its only effect checked is the last chat line.
        host.run("press backup");
        assertTrue(host.run("chat").endsWith("[Hero] Backup initiated — cloud sync available"));

        // The router is called directly with a name that no keybind has, so the fallback chat
        // notice is what gets checked.
        MiveTixMod.getKeybindManager().getRouter().onKeyPressed("teleport", 0);
        assertTrue(host.run("chat").endsWith("[Hero] Unknown keybind: teleport"));
    }

    @Test
    void aNotificationArrivingWhileItsScreenIsOpenGetsADismissButton() {
        NotificationCenter center = MiveTix.getInstance().services().require(NotificationCenter.class);
        // Clearing first makes the notification published below the only active one, so an
        // activeCount of 0 proves the Dismiss click removed it.
        center.clearAll();
        press("notifications");
        center.info("Backup", "done");
        // The notification arrives after the screen opened; this screen call renders it so a
        // Dismiss button exists to click.
        host.run("screen");
        host.run("click Dismiss");
        assertEquals(0, center.activeCount());
    }

    @Test
    void theSocialVoiceAndCreatorScreensActOnTheBootstrapsManagers() {
        press("social_menu");
        // type takes a field index and text: field 2 here, field 1 on the voice and creator
        // screens, followed by each screen's action button.
        host.run("type 2 Alex");
        host.run("click Add Friend");
        assertTrue(host.run("screen").contains("Alex (pending)"));
        host.run("click Decline");
        assertFalse(host.run("screen").contains("Alex (pending)"));

        press("voice");
        host.run("type 1 lobby");
        host.run("click Open Channel");
        // The new channel is expected to list one member, the host's player named Player.
        assertTrue(host.run("screen").contains("lobby (1): Player"));

        press("creator");
        host.run("type 1 Castle");
        host.run("click New Project");
        assertTrue(host.run("screen").contains("Castle 0/0 milestones"));
    }

    @Test
    void theReplayScreenRecordsAndTheScreenshotScreenCaptures() {
        press("replay");
        host.run("click Start Recording");
        // Five ticks while recording give a recording of five frames.
        host.run("tick 5");
        host.run("click Stop");
        assertTrue(host.run("screen").contains("(5 frames"));

        press("screenshot");
        host.run("click Capture Now");
        // The count of 1 holds only if no other capture happened earlier in this run.
        assertTrue(host.run("screen").contains("1 screenshot(s)"));
    }

    @Test
    void settingsAreSavedInHeroConfig() throws Exception {
        press("dashboard");
        host.run("click Settings");
        // OFF here comes from the settings file written in start().
        assertTrue(host.run("screen").contains("button \"FPS Optimizer: OFF\""), "saved before the start");
        // Overlay is clicked twice: the first click hides the HUD's Active Features block and the
        // second restores it for later HUD tests.
        host.run("click Overlay");
        assertFalse(host.run("hud").contains("Active Features"));
        host.run("click Overlay");
        // One click from the default theme gives dark, and the new value is expected in the
        // settings file at once.
        host.run("click Theme");
        assertTrue(host.run("screen").contains("button \"Theme: dark\""));
        String saved = Files.readString(gameDir.resolve("config/mivetix_settings.properties"));
        assertTrue(saved.contains("theme=dark"), saved);
    }

    @Test
    void resetAllPutsTheSettingsScreenAndTheOverlayBackToTheDefaults() {
        press("dashboard");
        host.run("click Settings");
        // Forces a non-default state whatever earlier tests left: overlay off, theme cycled until
        // dark, so Reset All has both to undo.
        if (host.run("screen").contains("\"Overlay: ON\"")) host.run("click Overlay");
        while (!host.run("screen").contains("\"Theme: dark\"")) host.run("click Theme");
        host.run("click Reset All");
        String screen = host.run("screen");
        assertTrue(screen.contains("\"Overlay: ON\"") && screen.contains("\"Theme: default\""), screen);
        assertTrue(host.run("hud").contains("Active Features"));
    }

    @Test
    void hudEditorMovesAnElementAndSavesTheLayout() throws Exception {
        press("hud_editor");
        // drag takes from-x from-y to-x to-y. The compass at 4,74 moved by 100,20 ends at 104,94;
        // the element grabbed at y 8 moves by 100,50, giving fps=104,54.
        host.run("drag 10 75 110 95");
        host.run("drag 10 8 110 58");
        host.run("click Save");
        String layout = Files.readString(gameDir.resolve("config/mivetix_hud.properties"));
        assertTrue(layout.contains("compass=104,94") && layout.contains("fps=104,54"), layout);
    }

    @Test
    void closingTheHudEditorWithoutADragSavesWhereTheHudDraws() throws Exception {
        Path file = gameDir.resolve("config/mivetix_hud.properties");
        // Deleting the layout first means the file read afterwards can only have been written by
        // Close.
        Files.deleteIfExists(file);
        press("hud_editor");
        host.run("click Close");
        String layout = Files.readString(file);
        // The keystrokes row sits 140 above the bottom of the window, so its y is method_4502()
        // minus 140; a height of 240 would give 100.
        int keysY = host.client().method_22683().method_4502() - 140;
        for (String at : new String[]{"coords=4,24", "compass=4,74", "potion=4,240", "keystrokes=4," + keysY}) {
            assertTrue(layout.contains(at), at + " in\n" + layout);
        }
    }

    @Test
    void theKeybindEditorsBackButtonWinsOverARowScrolledBeneathIt() {
        press("dashboard");
        host.run("click Settings");
        host.run("click Keybind Editor");
        // Scrolling by -2 moves keybind rows under the Back button; the click must still reach
        // Back and return to the settings screen.
        host.run("scroll -2");
        host.run("click Back");
        assertTrue(host.run("screen").startsWith("== Hero Settings"));
    }

    @Test
    void commandPaletteFiltersAndAClickSendsTheCommand() {
        press("commands");
        host.run("type 1 friend");
        String screen = host.run("screen");
        // Filtering on "friend" keeps the friend command button and drops every /guild entry.
        assertTrue(screen.contains("button \"/friend <add|remove|list>\"") && !screen.contains("/guild"), screen);
        // The click argument is only the start of the label, and the sent line ends with "/friend"
        // without the usage text.
        host.run("click /friend");
        assertTrue(host.run("sent").endsWith("/friend"));
        host.run("type 1 dashboard");
        host.run("screen");
        host.run("click /hero dashboard");
        assertTrue(host.run("sent").endsWith("/hero dashboard"));
    }

    @Test
    void commandPaletteLaysItsButtonsOutTwoToARow() {
        press("commands");
        // Widgets 1 to 14 are the command buttons, and each row holds two: expected y is 40 +
        // i/2*20, so i=0 and 1 give 40, i=2 and 3 give 60, i=13 gives 160.
        List<class_339> buttons = host.client().field_1755.method_25396().subList(1, 15);
        for (int i = 0; i < buttons.size(); i++) {
            assertEquals(40 + i / 2 * 20, buttons.get(i).method_46427(), buttons.get(i).method_25369().getString());
        }
    }

    @Test
    void modMenuScrollsToTheLastCardsOfTheHudTab() {
        press("mod_menu");
        // Tab buttons are labelled by number, which is the category ordinal plus one.
        host.run("click " + (FeatureRegistry.Category.HUD.ordinal() + 1));
        class_339 reset = host.client().field_1755.method_25396().stream()
                .filter(w -> w.method_25369().getString().equals("Reset")).findFirst().orElseThrow();
        // A card overlaps Reset when their vertical ranges intersect and the card starts left of
        // Reset's right edge; no toggle card may do so.
        host.client().field_1755.method_25396().stream().filter(FeatureToggleWidget.class::isInstance).forEach(c ->
                assertFalse(c.method_46427() < reset.method_46427() + reset.method_25364()
                        && reset.method_46427() < c.method_46427() + c.method_25364()
                        && c.method_46426() < reset.method_46426() + reset.method_25368(), "Reset overlaps a card"));
        // Thirty scroll steps are enough to reach the end of the HUD tab, where the two last cards
        // must end no lower than field_22790.
        for (int i = 0; i < 30; i++) host.run("scroll -1");
        List<class_339> cards = host.client().field_1755.method_25396().stream()
                .filter(w -> w.method_25369().getString().matches("Memory Stats|Performance Stats")).toList();
        assertEquals(2, cards.size());
        cards.forEach(c -> assertTrue(c.method_46427() + c.method_25364() <= host.client().field_1755.field_22790, "y=" + c.method_46427()));
        // The first class_342 widget is taken as the search box, and after scrolling no card may
        // start above its bottom edge.
        class_339 search = host.client().field_1755.method_25396().stream().filter(class_342.class::isInstance).findFirst().orElseThrow();
        host.client().field_1755.method_25396().stream().filter(FeatureToggleWidget.class::isInstance).forEach(c ->
                assertTrue(c.method_46427() >= search.method_46427() + search.method_25364(), "card over the search box"));
    }

    @Test
    void modMenuTogglesAreSavedAndLoaded() throws Exception {
        press("mod_menu");
        // The click flips fullbright and saves it. setEnabled then puts the old value back in
        // memory, so the value seen after load() must have come from the file; fullbright is left
        // off at the end.
        boolean wasOn = FeatureRegistry.isEnabled("fullbright");
        host.run("click Fullbright");
        assertNotEquals(wasOn, FullbrightFeature.isEnabled());
        String saved = Files.readString(gameDir.resolve("config/mivetix_features.properties"));
        assertTrue(saved.contains("fullbright=" + !wasOn), saved);
        FeatureRegistry.setEnabled("fullbright", wasOn);
        FeatureRegistry.load();
        assertEquals(!wasOn, FullbrightFeature.isEnabled());
        FeatureRegistry.setEnabled("fullbright", false);
    }

    @Test
    void hudShowsTheOverlayAndHidesItWhenToggledOff() {
        String hud = host.run("hud");
        // Expected overlay lines include the player's position 0.5/64.0/0.5 in the overworld
        // facing S, and the biome name.
        for (String shown : new String[]{"FPS: 60", "Active Features", "[ON] Zoom", "XYZ: 0.5 / 64.0 / 0.5  [overworld] S", "Plains"}) {
            assertTrue(hud.contains(shown), shown + " in\n" + hud);
        }
        host.run("press overlay_toggle");
        // A hidden overlay draws nothing at all; the second press shows it again for other tests.
        assertEquals("", host.run("hud"));
        assertTrue(host.run("chat").endsWith("Overlay hidden"));
        host.run("press overlay_toggle");
    }

    @Test
    void aWaypointIsAddedAtThePlayerSyncedToTheCloudAndRendered() throws Exception {
        host.run("press waypoint_add");
        assertTrue(host.run("chat").contains("added at your position"));
        Path file = gameDir.resolve("config/mivetix_waypoints.properties");
        // w0 is the first waypoint's key, and its y of 64.0 is the player's height.
        assertTrue(Files.readString(file).contains("w0.y=64.0"));
        assertTrue(host.run("hud").contains("Waypoint 1"));
        // A waypoint in another dimension must not be drawn; it is removed so it is not synced
        // below.
        WaypointManager.addWaypoint("Nether Hub", 8, 70, 8, "minecraft:the_nether", 0xFF0000);
        assertFalse(host.run("hud").contains("Nether Hub"), "a waypoint of another dimension");
        WaypointManager.removeWaypoint("Nether Hub");

        host.run("press cloud_sync");
        // Sync finishes asynchronously: the loop polls chat up to 500 times with a 10 ms sleep and
        // a tick, roughly five seconds, before the final assertion.
        for (int i = 0; i < 500 && !host.run("chat").endsWith("Cloud sync complete — waypoints pushed & pulled"); i++) {
            Thread.sleep(10);
            host.run("tick");
        }
        assertTrue(host.run("chat").endsWith("Cloud sync complete — waypoints pushed & pulled"));
        // Emptying the local file and pulling it back, with join() waiting for the result, proves
        // the server holds the pushed waypoint.
        Files.writeString(file, "");
        ((CloudSyncImpl) HeroModules.get().cloud()).pull(com.mivetix.api.cloud.CloudSync.CloudDataType.WAYPOINTS, file).join();
        assertTrue(Files.readString(file).contains("w0.name=Waypoint 1"));

        ((CloudSyncImpl) HeroModules.get().cloud()).setConfig(CloudConfig.disabled());
        host.run("press cloud_sync");
        assertTrue(host.run("chat").endsWith("Cloud sync not configured — set your token in config/mivetix_cloud.properties"));
    }

    @Test
    void zoomFreelookAndFullbrightChangeWhatTheirHooksGive() throws Exception {
        // Zoom is forced off so the press turns it on; onGetFov then changes the 70.0 field of
        // view to 70/3, about 23.33, and the second press turns zoom off.
        ZoomFeature.setEnabled(false);
        host.run("press zoom");
        CallbackInfoReturnable<Double> fov = new CallbackInfoReturnable<>("getFov", true, 70.0);
        hook(ZoomMixin.class, "onGetFov", null, 0f, false, fov);
        assertEquals(70.0 / 3.0, fov.getReturnValue(), 1e-9);
        host.run("press zoom");

        host.run("press fullbright");
        // While fullbright is on, the light-texture hook sets gamma to FULL_GAMMA; pressing again
        // brings back the previous 0.5.
        hook(FullbrightMixin.class, "onUpdateLightTexture", 0f, new CallbackInfo("updateLightTexture", false));
        assertEquals(FullbrightFeature.FULL_GAMMA, host.client().field_1690.method_42473().method_41753());
        host.run("press fullbright");
        assertEquals(0.5, host.client().field_1690.method_42473().method_41753());

        FreelookFeature.setEnabled(false);
        // The first mouse position and tick set a baseline. With freelook held, a move of 100
        // pixels to the right turns the camera from yaw 30 to 45, 15 degrees, while the player's
        // own yaw stays 30.
        host.run("mouse 240 135");
        host.run("tick");
        host.client().field_1724.setRotation(30f, 10f);
        host.run("hold freelook");
        host.run("tick");
        host.run("mouse 340 135");
        host.run("tick");
        assertEquals(45f, FreelookFeature.getCameraYaw(), 1e-3);
        assertEquals(30f, host.client().field_1724.method_36454(), "the player keeps facing where he did");
        host.run("release freelook");
        FreelookFeature.setEnabled(false);
    }

    @Test
    void aMacroRecordsTheRoutedPressesAndPlaysThemBack() throws Exception {
        // The zoom state is kept so the test can check the macro leaves it unchanged: zoom is
        // toggled once while recording and once on playback.
        boolean zoom = ZoomFeature.isEnabled();
        press("macro");
        host.run("click Record");
        host.run("click Close");
        host.run("press zoom");
        host.run("press fullbright");
        press("macro");
        host.run("click Stop");
        String shown = host.run("screen");
        assertTrue(shown.contains("Macros (1)") && shown.contains("Macro 1 (3 actions)"), shown);
        // Macros are saved under core/macros in the core config directory set in start().
        try (var saved = Files.list(gameDir.resolve("core/macros"))) {
            assertEquals(1, saved.count());
        }

        // The chat line count before playback marks where the macro's output begins; the loop
        // waits until at least two new lines appear.
        int before = host.run("chat").split("\n").length;
        host.run("click Play");
        String[] chat = {};
        for (int i = 0; i < 500 && (chat = host.run("chat").split("\n")).length < before + 2; i++) {
            Thread.sleep(10);
            host.run("tick");
        }
        assertTrue(chat[before].contains("Zoom: ") && chat[before + 1].contains("Fullbright: "), String.join("\n", chat));
        assertEquals(zoom, ZoomFeature.isEnabled());
        MacroEngine engine = MiveTix.getInstance().services().require(MacroEngine.class);
        while (engine.isRunning()) Thread.sleep(10);
        host.run("tick");
        host.client().method_1507(null);
    }

    @Test
    void crosshairSettingsApplyToWhatItDraws() {
        // CROSS is expected to draw four fills and DOT one; the type is put back to CROSS for
        // later tests.
        CrosshairManager.setEnabled(true);
        class_332 cross = new class_332(427, 240);
        CrosshairManager.render(cross, 213, 120);
        CrosshairManager.setType(CrosshairManager.CrosshairType.DOT);
        class_332 dot = new class_332(427, 240);
        CrosshairManager.render(dot, 213, 120);
        CrosshairManager.setType(CrosshairManager.CrosshairType.CROSS);
        assertEquals(4, cross.fillCount());
        assertEquals(1, dot.fillCount());
    }

    @Test
    void aKnownConflictingModIsReportedAndAFailingStepLetsTheNextRun() {
        // The detector reports one known conflicting mod, and routing the conflict check posts a
        // chat line with the count 1.
        assertTrue(ConflictDetector.getConflicts().stream().anyMatch(c -> c.startsWith("OptiFine")));
        MiveTixMod.getKeybindManager().getRouter().handleHeroConflicts();
        assertTrue(host.run("chat").contains("Incompatible mods detected (1)"));

        StringBuilder ran = new StringBuilder();
        // safeRun catches the failing step, so the following step still runs and appends its text.
        HeroCrashHandler.safeRun("test", "fail", () -> { throw new IllegalStateException("boom"); });
        HeroCrashHandler.safeRun("test", "go on", () -> ran.append("next step"));
        assertEquals("next step", ran.toString());
    }

    /**
     * Invokes the first declared method with the given name on a new instance of the mixin class,
     * after making it accessible; if several overloads share the name, the first one found is
     * used. It fails the test if no method has that name.
     */
    private static void hook(Class<?> mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(mixin.getDeclaredConstructor().newInstance(), args);
                return;
            }
        }
        fail("no handler " + name);
    }
}
