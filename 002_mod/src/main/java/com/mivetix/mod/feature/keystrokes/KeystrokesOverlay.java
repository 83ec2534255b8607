package com.mivetix.mod.feature.keystrokes;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.mod.hud.HudDrawingContext;
import com.mivetix.mod.modmenu.FeatureRegistry;
import com.mivetix.ui.hud.KeystrokesHud;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_332;

/**
 * Feeds the core's keystrokes HUD the held movement keys and draws it where the HUD layout puts
 * it, with the left and right clicks of the last second below it while the "cps" feature is on.
 */
public class KeystrokesOverlay {
    private static final Logger log = LoggerFactory.getLogger(KeystrokesOverlay.class);
    private static final long CPS_WINDOW_MS = 1000;
    private static boolean enabled = false;
    /** Times of the clicks still inside the window, oldest first. */
    private static final Deque<Long> leftClicks = new ArrayDeque<>();
    private static final Deque<Long> rightClicks = new ArrayDeque<>();

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Keystrokes {}", v ? "enabled" : "disabled"); }

    public static void onLeftClick() { click(leftClicks); }
    public static void onRightClick() { click(rightClicks); }

    /** Old clicks are dropped here too, so they do not pile up while the HUD is hidden. */
    private static synchronized void click(Deque<Long> clicks) {
        long now = System.currentTimeMillis();
        clicks.addLast(now);
        clicksPerSecond(clicks, now);
    }

    /** Clicks in the last second; older ones are dropped. */
    static synchronized int clicksPerSecond(Deque<Long> clicks, long now) {
        while (!clicks.isEmpty() && now - clicks.peekFirst() >= CPS_WINDOW_MS) clicks.pollFirst();
        return clicks.size();
    }

    public static void render(class_332 gui, int x, int y) {
        if (!enabled) return;
        class_315 options = class_310.method_1551().field_1690;
        // In the HUD's order: W, A, S, D.
        class_304[] keys = {options.field_1894, options.field_1913, options.field_1881, options.field_1849};
        KeystrokesHud hud = MiveTix.getInstance().services().require(KeystrokesHud.class);
        for (int i = 0; i < keys.length; i++) {
            hud.updateKey(i, keys[i].method_1434());
        }
        hud.moveTo(x, y);
        HudDrawingContext ctx = new HudDrawingContext(gui);
        hud.render(ctx, 0f);
        if (FeatureRegistry.isEnabled("cps")) {
            long now = System.currentTimeMillis();
            // Below the 52 px high keys.
            ctx.drawTextWithShadow(clicksPerSecond(leftClicks, now) + " | " + clicksPerSecond(rightClicks, now) + " CPS",
                    x + 4, y + 56, 0xFFFFFFFF);
        }
    }
}
