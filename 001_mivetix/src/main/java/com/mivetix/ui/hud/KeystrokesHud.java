/*
 * Draws a movable W/A/S/D key overlay in a 76×52 box, with the pressed state set for each key
 * index by updateKey.
 */
package com.mivetix.ui.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.ui.component.AbstractComponent;

public class KeystrokesHud extends AbstractComponent implements HudElement {

    /**
     * Indexes 0–3 line up across keys, labels and positions as W, A, S, D.
     */
    private final boolean[] keys = new boolean[4];
    private final String[] labels = {"W", "A", "S", "D"};
    /**
     * Offsets from the component origin: W sits above S, with A and D on either side. Each cell is
     * 24 pixels with 4-pixel gaps, which fills the 76×52 box.
     */
    private final int[][] positions = {{28, 4}, {4, 28}, {28, 28}, {52, 28}};

    public KeystrokesHud() {
        super("hud:keystrokes", 0, 0, 76, 52);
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
    public boolean isMovable() {
        return true;
    }

    public void updateKey(final int index, final boolean pressed) {
        if (index >= 0 && index < 4) {
            keys[index] = pressed;
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void tick() {
    }

    @Override
    public void render(final DrawingContext ctx, final float delta) {
        if (!visible) return;

        for (int i = 0; i < 4; i++) {
            final int px = x + positions[i][0];
            final int py = y + positions[i][1];
            // A pressed key inverts to a white fill with a black label; otherwise it has a
            // translucent fill with a white label.
            final int bg = keys[i] ? 0xFFFFFFFF : 0x40FFFFFF;
            final int txt = keys[i] ? 0xFF000000 : 0xFFFFFFFF;

            ctx.fillRect(px, py, 24, 24, bg);
            ctx.drawRect(px, py, 24, 24, 0xFF3A3D5C, 1.0f);
            final int tw = ctx.textWidth(labels[i]);
            ctx.drawText(labels[i], px + (24 - tw) / 2, py + 5, txt);
        }
    }
}
