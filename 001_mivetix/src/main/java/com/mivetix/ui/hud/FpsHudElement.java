/*
 * Counts ticks over wall-clock windows of at least one second and shows the last window's count as
 * FPS, coloured by threshold.
 */
package com.mivetix.ui.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.ui.component.AbstractComponent;

public class FpsHudElement extends AbstractComponent implements HudElement {

    private volatile int fps;
    private volatile long lastCheck;
    private volatile int frameCount;

    public FpsHudElement() {
        super("hud:fps", 4, 4, 60, 12);
    }

    @Override
    public int layer() {
        return 10;
    }

    @Override
    public boolean isClickThrough() {
        return true;
    }

    @Override
    public void init() {
    }

    @Override
    public void tick() {
        // fps changes only when a window closes, so it shows the previous window's count. Because
        // lastCheck starts at 0, the first tick closes a window and reports 1.
        frameCount++;
        final long now = System.currentTimeMillis();
        if (now - lastCheck >= 1000) {
            fps = frameCount;
            frameCount = 0;
            lastCheck = now;
        }
    }

    @Override
    public void render(final DrawingContext ctx, final float delta) {
        if (!visible) return;

        final String text = fps + " FPS";
        // 60 and above is green, 30–59 amber, and below 30 red.
        final int color = fps >= 60 ? 0xFF4CAF50 : fps >= 30 ? 0xFFFFC107 : 0xFFF44336;
        ctx.drawTextWithShadow(text, x, y, color);
    }
}
