/*
 * Holds crosshair settings in static fields shared by every caller and draws them around a given
 * center point. render does nothing while disabled, chooses the shape from type and, for any type
 * but DOT, can add a small center dot. Each shape is drawn with method_25294 calls given two
 * corner points and a color. DYNAMIC draws the same cross as CROSS, but its gap widens with the
 * length from method_37267. Setters store values unchecked.
 */
package com.mivetix.mod.feature.crosshair;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import net.minecraft.class_310;
import net.minecraft.class_332;

public class CrosshairManager {
    private static final Logger log = LoggerFactory.getLogger(CrosshairManager.class);

    private static boolean enabled = false;
    private static CrosshairType type = CrosshairType.CROSS;
    private static int color = 0xFFFFFFFF;
    private static int size = 8;
    private static int thickness = 2;
    private static int gap = 4;
    private static boolean dot = false;

    public enum CrosshairType { CROSS, DOT, CIRCLE, DYNAMIC }

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; log.info("Crosshair {}", v ? "enabled" : "disabled"); }
    public static void toggle() { setEnabled(!enabled); }

    public static CrosshairType getType() { return type; }
    public static void setType(CrosshairType t) { type = t; }
    public static int getColor() { return color; }
    public static void setColor(int c) { color = c; }
    public static int getSize() { return size; }
    public static void setSize(int s) { size = s; }
    public static int getThickness() { return thickness; }
    public static void setThickness(int t) { thickness = t; }
    public static int getGap() { return gap; }
    public static void setGap(int g) { gap = g; }
    public static boolean hasDot() { return dot; }
    public static void setDot(boolean d) { dot = d; }

    /**
     * Gap and size are copied to locals so the DYNAMIC widening never changes the stored gap.
     */
    public static void render(class_332 gui, int centerX, int centerY) {
        if (!enabled) return;

        class_310 mc = class_310.method_1551();
        int actualGap = gap;
        int actualSize = size;

        if (type == CrosshairType.DYNAMIC) {
            // Uses 0 when field_1724 is null; the value is scaled by 20 and truncated, e.g. 0.3
            // adds 6 to the gap.
            double vel = (mc.field_1724 != null) ? mc.field_1724.method_18798().method_37267() : 0;
            actualGap += (int)(vel * 20);
        }

        switch (type) {
            case CROSS:
                renderCross(gui, centerX, centerY, actualSize, actualGap, thickness, color);
                break;
            case DOT:
                // DOT ignores size; its half-width is thickness + 1, so thickness 2 gives a 6 by 6
                // square.
                renderDot(gui, centerX, centerY, thickness + 1, color);
                break;
            case CIRCLE:
                renderCircle(gui, centerX, centerY, actualSize, thickness, color);
                break;
            case DYNAMIC:
                renderCross(gui, centerX, centerY, actualSize, actualGap, thickness, color);
                break;
        }

        // The extra dot has a fixed half-width of 2, independent of thickness.
        if (dot && type != CrosshairType.DOT) {
            renderDot(gui, centerX, centerY, 2, color);
        }
    }

    private static void renderCross(class_332 gui, int cx, int cy, int size, int gap, int thick, int color) {
        // thick/2 and thick/2 + thick%2 make each bar exactly thick wide, e.g. thick 3 spans cx-1
        // to cx+2; each arm begins gap pixels from the center and runs size pixels outward.
        gui.method_25294(cx - thick/2, cy - gap - size, cx + thick/2 + thick%2, cy - gap, color);
        gui.method_25294(cx - thick/2, cy + gap, cx + thick/2 + thick%2, cy + gap + size, color);
        gui.method_25294(cx - gap - size, cy - thick/2, cx - gap, cy + thick/2 + thick%2, color);
        gui.method_25294(cx + gap, cy - thick/2, cx + gap + size, cy + thick/2 + thick%2, color);
    }

    private static void renderDot(class_332 gui, int cx, int cy, int radius, int color) {
        // The square spans 2 * radius on each side, centered on the given point.
        gui.method_25294(cx - radius, cy - radius, cx + radius, cy + radius, color);
    }

    private static void renderCircle(class_332 gui, int cx, int cy, int radius, int thick, int color) {
        // Draws 24 points every 15 degrees, each a thick-sized square; size acts as the radius,
        // and the int casts truncate toward zero.
        for (int i = 0; i < 360; i += 15) {
            double rad = Math.toRadians(i);
            int x = cx + (int)(radius * Math.cos(rad));
            int y = cy + (int)(radius * Math.sin(rad));
            gui.method_25294(x - thick/2, y - thick/2, x + thick/2 + thick%2, y + thick/2 + thick%2, color);
        }
    }
}
