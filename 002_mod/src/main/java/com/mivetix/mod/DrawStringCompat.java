package com.mivetix.mod;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws text with a shadow. A colour whose alpha byte is 0 would draw nothing, so it is drawn
 * opaque; 0 itself stands for white, leaving the text's formatting codes to colour it.
 */
public final class DrawStringCompat {
    private DrawStringCompat() {}

    public static void draw(class_332 gui, class_327 font, class_2561 text, int x, int y, int color) {
        int argb = (color >>> 24) != 0 ? color : 0xFF000000 | (color == 0 ? 0xFFFFFF : color);
        gui.method_27535(font, text, x, y, argb);
    }

    public static void draw(class_332 gui, class_327 font, String text, int x, int y, int color) {
        draw(gui, font, class_2561.method_43470(text), x, y, color);
    }
}
