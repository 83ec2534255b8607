package com.mivetix.mod.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.mod.DrawStringCompat;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The core's DrawingContext over the game's draw context, so the core's HUD elements draw on the
 * game's HUD: rectangles are fills, text goes through DrawStringCompat in the client's font.
 */
public class HudDrawingContext implements DrawingContext {
    private final class_332 gui;
    private final class_327 font;

    public HudDrawingContext(class_332 gui) {
        this.gui = gui;
        this.font = class_310.method_1551().field_1772;
    }

    @Override
    public void fillRect(int x, int y, int width, int height, int color) {
        gui.method_25294(x, y, x + width, y + height, color);
    }

    @Override
    public void drawRect(int x, int y, int width, int height, int color, float thickness) {
        // The four edges as fills, at least one pixel wide.
        int t = Math.max(1, Math.round(thickness));
        fillRect(x, y, width, t, color);
        fillRect(x, y + height - t, width, t, color);
        fillRect(x, y + t, t, height - 2 * t, color);
        fillRect(x + width - t, y + t, t, height - 2 * t, color);
    }

    /** DrawStringCompat is the mod's one way to draw text, so this text has a shadow too. */
    @Override
    public void drawText(String text, int x, int y, int color) {
        DrawStringCompat.draw(gui, font, text, x, y, color);
    }

    @Override
    public void drawTextWithShadow(String text, int x, int y, int color) {
        DrawStringCompat.draw(gui, font, text, x, y, color);
    }

    @Override
    public int textWidth(String text) {
        return font.method_1727(text);
    }
}
