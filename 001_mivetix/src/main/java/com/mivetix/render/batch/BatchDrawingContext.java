package com.mivetix.render.batch;

import com.mivetix.api.render.batch.GpuBatcher;
import com.mivetix.api.ui.DrawingContext;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws UI elements through the GPU batcher and keeps the text drawn, with its place and color,
 * until clear. No pixels are drawn: the graphics device is not part of this project. Text width
 * follows the game font's 6 pixels per character.
 */
public class BatchDrawingContext implements DrawingContext {

    private static final Logger log = LoggerFactory.getLogger(BatchDrawingContext.class);
    private static final int CHAR_WIDTH = 6;

    public record DrawnText(String text, int x, int y, int color) {}

    private final GpuBatcher batcher;
    private final List<DrawnText> drawn = new ArrayList<>();

    public BatchDrawingContext(GpuBatcher batcher) {
        this.batcher = batcher;
    }

    @Override
    public void fillRect(int x, int y, int width, int height, int color) {
        batcher.drawRect(x, y, width, height, color);
    }

    @Override
    public void drawRect(int x, int y, int width, int height, int color, float thickness) {
        int t = Math.max(1, Math.round(thickness));
        batcher.drawRect(x, y, width, t, color);
        batcher.drawRect(x, y + height - t, width, t, color);
        batcher.drawRect(x, y + t, t, height - 2 * t, color);
        batcher.drawRect(x + width - t, y + t, t, height - 2 * t, color);
    }

    @Override
    public synchronized void drawText(String text, int x, int y, int color) {
        batcher.drawText(text, x, y, color);
        drawn.add(new DrawnText(text, x, y, color));
        log.debug("Text at {},{}: {}", x, y, text);
    }

    @Override
    public void drawTextWithShadow(String text, int x, int y, int color) {
        // The shadow is the color at a quarter brightness, one pixel down and right.
        batcher.drawText(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        drawText(text, x, y, color);
    }

    @Override
    public int textWidth(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** The text drawn since the last clear, in drawing order. */
    public synchronized List<DrawnText> drawnText() {
        return List.copyOf(drawn);
    }

    public synchronized void clear() {
        drawn.clear();
    }
}
