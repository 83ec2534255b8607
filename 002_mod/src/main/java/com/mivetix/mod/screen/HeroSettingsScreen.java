/*
 * Builds a two-column settings screen whose buttons flip or step values, store each change in a
 * HeroConfig as text under a dotted key, and relabel themselves. The constructor copies the stored
 * values into fields once, and method_25426 builds every button from those fields, so the plus and
 * minus buttons rebuild the whole set to refresh their labels. The performance toggles read and
 * set state on PerformanceManager directly and also save it to the config, and the overlay toggle
 * also sets the live overlay's visibility. Reset All clears the config and opens a fresh screen
 * with the same parent, whose constructor reads the cleared values. Drawing puts down the
 * background, the header and body fills and the title text before the superclass draws the
 * buttons.
 */
package com.mivetix.mod.screen;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixMod;
import com.mivetix.mod.config.HeroConfig;
import com.mivetix.mod.feature.perfstats.PerformanceManager;
import com.mivetix.mod.modmenu.HeroModMenuScreen;

import java.util.Arrays;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * MiveTix Settings Screen — in-game config UI with overlay toggles,
 * performance toggles, theme and language pickers, UI scale and opacity controls.
 */
public class HeroSettingsScreen extends class_437 {
    /**
     * Screen that Close returns to and that Reset All passes to the new screen; it is null when
     * the no-argument constructor is used.
     */
    private final class_437 parent;
    /**
     * Each screen instance makes its own HeroConfig, and every button writes through it with
     * String.valueOf, so booleans and ints are stored as text.
     */
    private final HeroConfig config;

    // Config values
    private boolean overlayEnabled;
    private boolean fpsDisplay;
    private boolean coordsDisplay;
    private boolean clockDisplay;
    private boolean notificationsEnabled;
    private String theme;
    private String language;
    private int uiScale; // percentage
    /**
     * Percentage that the opacity buttons keep between 0 and 100.
     */
    private int opacity;
    private String searchText = "";

    public HeroSettingsScreen() {
        this(null);
    }

    public HeroSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Hero Settings"));
        this.parent = parent;
        // Values are read only here, so a change made elsewhere shows only in a newly built
        // screen, which is what Reset All relies on.
        this.config = new HeroConfig();
        this.overlayEnabled = config.getBoolean("overlay.enabled", true);
        this.fpsDisplay = config.getBoolean("overlay.fps", true);
        this.coordsDisplay = config.getBoolean("overlay.coords", true);
        this.clockDisplay = config.getBoolean("overlay.clock", true);
        this.notificationsEnabled = config.getBoolean("notifications.enabled", true);
        this.theme = config.get("theme", "default");
        this.language = config.get("locale", "en_US");
        this.uiScale = config.getInt("ui.scale", 100);
        this.opacity = config.getInt("overlay.opacity", 100);
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        // The left column starts below the 30-pixel header, and each 20-pixel row advances y by
        // 22, leaving a 2-pixel gap, so the eight left buttons sit at y 35, 57, and so on down to
        // 189.
        int x = 10;
        int y = 35;

        // === Overlay toggles ===
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Overlay: " + (overlayEnabled ? "§aON" : "§cOFF")),
                btn -> {
                    overlayEnabled = !overlayEnabled;
                    config.set("overlay.enabled", String.valueOf(overlayEnabled));
                    // Only this toggle pushes its state into the live overlay; the FPS, coords,
                    // clock and notification toggles only write to the config.
                    MiveTixMod.getOverlay().setVisible(overlayEnabled);
                    btn.method_25355(class_2561.method_43470("Overlay: " + (overlayEnabled ? "§aON" : "§cOFF")));
                })
                .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("FPS Display: " + (fpsDisplay ? "§aON" : "§cOFF")),
                btn -> {
                    fpsDisplay = !fpsDisplay;
                    config.set("overlay.fps", String.valueOf(fpsDisplay));
                    btn.method_25355(class_2561.method_43470("FPS Display: " + (fpsDisplay ? "§aON" : "§cOFF")));
                })
                .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Coords: " + (coordsDisplay ? "§aON" : "§cOFF")),
                btn -> {
                    coordsDisplay = !coordsDisplay;
                    config.set("overlay.coords", String.valueOf(coordsDisplay));
                    btn.method_25355(class_2561.method_43470("Coords: " + (coordsDisplay ? "§aON" : "§cOFF")));
                })
                .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Clock: " + (clockDisplay ? "§aON" : "§cOFF")), btn -> {
            clockDisplay = !clockDisplay;
            config.set("overlay.clock", String.valueOf(clockDisplay));
            btn.method_25355(class_2561.method_43470("Clock: " + (clockDisplay ? "§aON" : "§cOFF")));
        }).method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Notifications: " + (notificationsEnabled ? "§aON" : "§cOFF")),
                        btn -> {
                            notificationsEnabled = !notificationsEnabled;
                            config.set("notifications.enabled", String.valueOf(notificationsEnabled));
                            btn.method_25355(
                                    class_2561.method_43470("Notifications: " + (notificationsEnabled ? "§aON" : "§cOFF")));
                        })
                        .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        // === Performance toggles ===
        this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("FPS Optimizer: "
                                + (PerformanceManager.isFpsOptimizerEnabled() ? "§aON" : "§cOFF")),
                        btn -> {
                            // State comes from PerformanceManager, not from a field, so the flip
                            // always starts from the manager's current value; the constructor
                            // never reads the perf keys.
                            boolean newState = !PerformanceManager.isFpsOptimizerEnabled();
                            PerformanceManager.setFpsOptimizer(newState);
                            config.set("perf.fps_optimizer", String.valueOf(newState));
                            btn.method_25355(class_2561.method_43470("FPS Optimizer: " + (newState ? "§aON" : "§cOFF")));
                        })
                        .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Entity Culling: "
                        + (PerformanceManager.isEntityCullingEnabled() ? "§aON" : "§cOFF")),
                btn -> {
                    boolean newState = !PerformanceManager.isEntityCullingEnabled();
                    PerformanceManager.setEntityCulling(newState);
                    config.set("perf.entity_culling", String.valueOf(newState));
                    btn.method_25355(class_2561.method_43470("Entity Culling: " + (newState ? "§aON" : "§cOFF")));
                })
                .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Particle Reduction: "
                        + (PerformanceManager.isParticleReductionEnabled() ? "§aON" : "§cOFF")),
                btn -> {
                    boolean newState = !PerformanceManager.isParticleReductionEnabled();
                    PerformanceManager.setParticleReduction(newState);
                    config.set("perf.particle_reduction", String.valueOf(newState));
                    btn.method_25355(class_2561.method_43470("Particle Reduction: " + (newState ? "§aON" : "§cOFF")));
                })
                .method_46433(x, y).method_46437(160, 20).method_46431());
        y += 22;

        // === Right column ===
        int rx = this.field_22789 / 2 + 10;
        // The right column begins 10 pixels past half of field_22789, so a value of 400 gives rx
        // 210.
        int ry = 35;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Theme: " + theme), btn -> {
            String[] themes = { "default", "dark", "blue", "purple" };
            // indexOf gives -1 for a theme not in the list, so (-1 + 1) % 4 selects "default".
            // "blue" at index 2 moves to "purple", and "purple" at index 3 wraps through 4 % 4 = 0
            // back to "default".
            int idx = Arrays.asList(themes).indexOf(theme);
            theme = themes[(idx + 1) % themes.length];
            config.set("theme", theme);
            btn.method_25355(class_2561.method_43470("Theme: " + theme));
        }).method_46433(rx, ry).method_46437(160, 20).method_46431());
        ry += 22;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Language: " + language), btn -> {
            String[] langs = { "en_US", "es_ES", "fr_FR", "de_DE", "zh_CN" };
            // The same wrap runs over five locales, so "zh_CN" at index 4 gives 5 % 5 = 0 and
            // returns to "en_US", as does any locale not in the list.
            int idx = Arrays.asList(langs).indexOf(language);
            language = langs[(idx + 1) % langs.length];
            config.set("locale", language);
            btn.method_25355(class_2561.method_43470("Language: " + language));
        }).method_46433(rx, ry).method_46437(160, 20).method_46431());
        ry += 22;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("UI Scale: " + uiScale + "%"), btn -> {
            // Clicking the label itself steps up by 10, clamped to 50 through 200: 190 becomes
            // 200, and 200 stays 200. The buttons are rebuilt because this label text is only
            // built in method_25426.
            uiScale = Math.max(50, Math.min(200, uiScale + 10));
            config.set("ui.scale", String.valueOf(uiScale));
            rebuildButtons();
        }).method_46433(rx, ry).method_46437(75, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("-"), btn -> {
            // Only the lower bound applies here: 60 becomes 50, and 50 stays 50.
            uiScale = Math.max(50, uiScale - 10);
            config.set("ui.scale", String.valueOf(uiScale));
            rebuildButtons();
        }).method_46433(rx + 80, ry).method_46437(35, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), btn -> {
            // Only the upper bound applies here, so 195 becomes 200.
            uiScale = Math.min(200, uiScale + 10);
            config.set("ui.scale", String.valueOf(uiScale));
            rebuildButtons();
        }).method_46433(rx + 120, ry).method_46437(35, 20).method_46431());
        ry += 22;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Opacity: " + opacity + "%"), btn -> {
            // Clicking the label steps up by 10 and clamps to 0 through 100, so 95 becomes 100.
            // This button relabels itself in place, while the minus and plus buttons rebuild the
            // screen to reach the same text.
            opacity = Math.max(0, Math.min(100, opacity + 10));
            config.set("overlay.opacity", String.valueOf(opacity));
            btn.method_25355(class_2561.method_43470("Opacity: " + opacity + "%"));
        }).method_46433(rx, ry).method_46437(75, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("-"), btn -> {
            opacity = Math.max(0, opacity - 10);
            config.set("overlay.opacity", String.valueOf(opacity));
            rebuildButtons();
        }).method_46433(rx + 80, ry).method_46437(35, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), btn -> {
            opacity = Math.min(100, opacity + 10);
            config.set("overlay.opacity", String.valueOf(opacity));
            rebuildButtons();
        }).method_46433(rx + 120, ry).method_46437(35, 20).method_46431());
        ry += 30;

        // The keybind editor receives this screen as its parent, while the Mod Menu screen below
        // is created without any reference to it.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§eKeybind Editor"),
                btn -> mc.method_1507(new HeroKeybindEditorScreen(this)))
                .method_46433(x, this.field_22790 - 55).method_46437(160, 20).method_46431());

        // Mod Menu button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§dMod Menu"),
                btn -> mc.method_1507(new HeroModMenuScreen()))
                .method_46433(rx, this.field_22790 - 55).method_46437(160, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cReset All"), btn -> {
            // The reset must come before the getBoolean call below, so that overlay visibility
            // follows the cleared config and not the old field value.
            config.reset();
            // A new screen reads the reset settings into its values.
            MiveTixMod.getOverlay().setVisible(config.getBoolean("overlay.enabled", true));
            mc.method_1507(new HeroSettingsScreen(parent));
        }).method_46433(x, this.field_22790 - 30).method_46437(80, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> {
            // With no parent, null is passed to method_1507 instead of another screen.
            if (parent != null)
                mc.method_1507(parent);
            else
                mc.method_1507(null);
        }).method_46433(rx, this.field_22790 - 30).method_46437(160, 20).method_46431());
    }

    /**
     * method_37067 clears the current widgets and method_25426 recreates them all from the current
     * fields, including the button whose handler called this. Positions are recomputed from the
     * current field_22789 and field_22790.
     */
    private void rebuildButtons() {
        this.method_37067();
        this.method_25426();
    }

    @Override
    public void method_25420(class_332 gui, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of method_25394, before the header fills.
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        // The superclass version is called by name because this class's own method_25420 is empty.
        // It runs first so that the fills and text land on top of it.
        super.method_25420(gui, mouseX, mouseY, delta);

        // The header band covers rows 0 to 30 and the body covers 30 down to field_22790. This is
        // why both columns start at y 35.
        gui.method_25294(0, 0, this.field_22789, 30, 0xFF0A0A0F);
        gui.method_25294(0, 30, this.field_22789, this.field_22790, 0xFF1A1A2E);

        // The title and subtitle sit at y 8 and y 18 inside the 30-pixel header, and their leading
        // § codes style the text.
        DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§lMiveTix"), 10, 8, 0xFF7C3AED);
        DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("§7Changes apply immediately"), 10, 18, 0xFF6B7280);

        // This call comes last so that the buttons added in method_25426 are drawn over the fills
        // and titles.
        super.method_25394(gui, mouseX, mouseY, delta);
    }
}
