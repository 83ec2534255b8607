package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Minecraft's draw context. Nothing is drawn as pixels: each text drawn is kept with
 * its position so the host can print what a frame shows; fills are only counted.
 */
public class class_332 {

    /** One text drawn at x, y. */
    public record DrawnText(int x, int y, String text) {
    }

    private final int width;
    private final int height;
    private final List<DrawnText> texts = new ArrayList<>();
    private int fills;

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Fills a rectangle. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    /** Draws a text with a shadow. */
    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        texts.add(new DrawnText(x, y, text.getString()));
        return x + font.method_1727(text.getString());
    }

    /** Scaled width of the window. */
    public int method_51421() {
        return width;
    }

    /** Scaled height of the window. */
    public int method_51443() {
        return height;
    }

    /** The texts drawn so far, top to bottom and left to right, with formatting codes left out. */
    public List<String> drawnLines() {
        return texts.stream()
                .sorted(Comparator.comparingInt(DrawnText::y).thenComparingInt(DrawnText::x))
                .map(t -> t.text().replaceAll("\u00a7.", ""))
                .toList();
    }

    public int fillCount() {
        return fills;
    }
}
