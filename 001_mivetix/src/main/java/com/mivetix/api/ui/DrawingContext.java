package com.mivetix.api.ui;

/**
 * What UI elements draw through. Colors are ARGB.
 */
public interface DrawingContext {

    void fillRect(int x, int y, int width, int height, int color);

    /** The outline of a rectangle, thickness pixels wide. */
    void drawRect(int x, int y, int width, int height, int color, float thickness);

    void drawText(String text, int x, int y, int color);

    void drawTextWithShadow(String text, int x, int y, int color);

    /** Width of the text in pixels. */
    int textWidth(String text);
}
