/*
 * Draws the mod's HUD each frame as a Fabric HUD render callback, but only once the overlay is
 * visible, the bootstrap reports it is initialized and a player exists. Widget positions come from
 * HudLayout by key with built-in defaults. Each feature widget is drawn through safeRender, so a
 * widget that throws is logged and the rest still draw. Around those widgets it draws a top-right
 * list of feature on/off states, fading notification toasts down the right side and a status line
 * along the bottom. Anything else that throws is caught by the outer handler, which logs it and
 * ends that frame's drawing.
 */
package com.mivetix.mod.overlay;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixBootstrap;
import com.mivetix.mod.MinecraftFPS;
import com.mivetix.mod.feature.crosshair.CrosshairManager;
import com.mivetix.mod.feature.freelook.FreelookFeature;
import com.mivetix.mod.feature.fullbright.FullbrightFeature;
import com.mivetix.mod.feature.hudinfo.CompassOverlay;
import com.mivetix.mod.feature.hudinfo.CoordOverlay;
import com.mivetix.mod.feature.keystrokes.KeystrokesOverlay;
import com.mivetix.mod.feature.notification.NotificationManager;
import com.mivetix.mod.feature.perfstats.PerformanceStatsOverlay;
import com.mivetix.mod.feature.status.ArmorStatusOverlay;
import com.mivetix.mod.feature.status.PotionStatusOverlay;
import com.mivetix.mod.feature.waypoints.WaypointManager;
import com.mivetix.mod.feature.waypoints.WaypointRenderer;
import com.mivetix.mod.feature.zoom.ZoomFeature;
import com.mivetix.mod.hud.HudLayout;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * HUD overlay — renders all MiveTix HUD modules, notifications,
 * crosshair, performance stats, coordinate display, armor status, and keystrokes.
 * Includes per-widget crash isolation to prevent cascading failures.
 */
public class HeroOverlay implements HudRenderCallback {

    private static final Logger log = LoggerFactory.getLogger(HeroOverlay.class);
    /**
     * Used only to check isInitialized before drawing.
     */
    private final MiveTixBootstrap bootstrap;
    /**
     * Starts true; setVisible can turn the whole overlay off, and this is checked before any other
     * work each frame.
     */
    private boolean visible = true;

    public HeroOverlay(MiveTixBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }

    @Override
    public void onHudRender(class_332 gui, class_9779 delta) {
        if (!visible || !bootstrap.isInitialized()) return;
        try {
            // The FPS value is published before the player check, so it updates even on frames
            // where nothing else is drawn.
            MinecraftFPS.set(class_310.method_1551().method_47599());
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            class_327 font = mc.field_1772;
            int w = gui.method_51421();
            int h = gui.method_51443();

            // Top-left corner
            int tlX = 4, tlY = 4;

            // Coordinates (top-left, HUD layout position)
            int coordsX = HudLayout.getX("coords", tlX, tlY + 20);
            int coordsY = HudLayout.getY("coords", tlX, tlY + 20);
            // Compass below coords (HUD layout position)
            int compassX = HudLayout.getX("compass", tlX, tlY + 70);
            int compassY = HudLayout.getY("compass", tlX, tlY + 70);
            // Per-widget HUD positions
            int armorX = HudLayout.getX("armor", 4, 110);
            int armorY = HudLayout.getY("armor", 4, 110);
            int potionX = HudLayout.getX("potion", 4, 240);
            int potionY = HudLayout.getY("potion", 4, 240);
            // The keystrokes default is 140 px above the bottom, so it follows the screen height:
            // a 480 px tall screen gives y 340.
            int keysX = HudLayout.getX("keystrokes", 4, h - 140);
            int keysY = HudLayout.getY("keystrokes", 4, h - 140);
            int wpX = HudLayout.getX("waypoints", 4, 300);
            int wpY = HudLayout.getY("waypoints", 4, 300);

            safeRender("CoordOverlay", () -> CoordOverlay.render(gui, coordsX, coordsY));
            safeRender("CompassOverlay", () -> CompassOverlay.render(gui, compassX, compassY));

            // Top-right corner — feature toggle list
            int trX = w - 100;
            int trY = 4;
            int fy = trY + 10;

            // Active features toggle list
            DrawStringCompat.draw(gui, font, class_2561.method_43470("\u00a76Active Features"), trX, trY, 0);
            // Each drawToggle call returns the y of the next row, chaining 10 px steps: the 11
            // rows fill y 14 through 114 and leave fy at 124.
            fy = drawToggle(gui, font, "Freelook", FreelookFeature.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Zoom", ZoomFeature.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Fullbright", FullbrightFeature.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Keystrokes", KeystrokesOverlay.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Armor", ArmorStatusOverlay.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Potions", PotionStatusOverlay.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Coords", CoordOverlay.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Compass", CompassOverlay.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Perf Stats", PerformanceStatsOverlay.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Crosshair", CrosshairManager.isEnabled(), trX, fy);
            fy = drawToggle(gui, font, "Waypoints", WaypointManager.isEnabled(), trX, fy);

            // Performance stats
            safeRender("PerfStats", () -> PerformanceStatsOverlay.render(gui, w - 100, h - 120));

            // Armor status (HUD layout position)
            safeRender("ArmorStatus", () -> ArmorStatusOverlay.render(gui, armorX, armorY));

            // Potion status (HUD layout position)
            safeRender("PotionStatus", () -> PotionStatusOverlay.render(gui, potionX, potionY));

            // Keystrokes (HUD layout position)
            safeRender("Keystrokes", () -> KeystrokesOverlay.render(gui, keysX, keysY));

            // Crosshair (center)
            safeRender("Crosshair", () -> CrosshairManager.render(gui, w / 2, h / 2));

            // Waypoints HUD overlay (HUD layout position)
            safeRender("Waypoints", () -> WaypointRenderer.renderHUD(gui, wpX, wpY));

            // Notification toasts (right side)
            List<NotificationManager.Toast> toasts = NotificationManager.getActiveToasts();
            // Toasts stack from y 40 in 24 px steps, in the order returned. Each is a 20 px tall
            // box from 200 px to 10 px left of the right edge.
            int toastY = 40;
            for (NotificationManager.Toast toast : toasts) {
                float progress = toast.getProgress();
                // Alpha fades in over the first tenth of a toast's progress and out over the last
                // fifth. Progress 0.05 gives 0.5, 0.5 gives 1 and 0.9 gives 0.5, so alphaInt is
                // 127, 255 and 127.
                float alpha = progress < 0.1f ? progress * 10f : (progress > 0.8f ? (1f - progress) * 5f : 1f);
                int alphaInt = (int)(255 * Math.min(1f, alpha));
                // The computed alpha replaces the top byte of the toast's colour, and its RGB
                // bytes are kept.
                int color = (alphaInt << 24) | (toast.getColor() & 0x00FFFFFF);
                gui.method_25294(w - 200, toastY, w - 10, toastY + 20, color);
                DrawStringCompat.draw(gui, font, class_2561.method_43470(toast.message()), w - 195, toastY + 5, 0xFFFFFFFF);
                toastY += 24;
            }

            // Status line at bottom
            DrawStringCompat.draw(gui, font, class_2561.method_43470("\u00a77MiveTix v1.9.5"), 4, h - 12, 0xFF7c3aed);
            DrawStringCompat.draw(gui, font, class_2561.method_43470("\u00a77R=Dashboard O=Overlay Y=Social K=Marketplace T=Perf"), w - 320, h - 12, 0xFF6b7280);
        } catch (Exception e) {
            log.warn("HeroOverlay render failed", e);
        }
    }

    private void safeRender(String name, Runnable renderer) {
        try {
            // Catching Throwable lets a widget that throws even an Error be logged while the
            // remaining widgets still draw. The same widget is called again on the next frame.
            renderer.run();
        } catch (Throwable t) {
            log.warn("HUD widget '{}' crashed, disabling", name, t);
        }
    }

    /**
     * Draws one "[ON]" or "[OFF]" row in green or grey and returns y plus 10 for the next row.
     */
    private int drawToggle(class_332 gui, class_327 font, String name, boolean enabled, int x, int y) {
        String indicator = enabled ? "\u00a7a[ON]" : "\u00a78[OFF]";
        DrawStringCompat.draw(gui, font, class_2561.method_43470(indicator + " \u00a77" + name), x, y, enabled ? 0xFF22c55e : 0xFF6b7280);
        return y + 10;
    }
}
