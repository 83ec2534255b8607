/*
 * Shows the compass heading and the raw yaw centred in a translucent bar, with the biome name
 * drawn below the bar. The fields are volatile, so values set by update are visible to the thread
 * that renders.
 */
package com.mivetix.ui.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.ui.component.AbstractComponent;

public class CompassHud extends AbstractComponent implements HudElement {

    private volatile float yaw;
    private volatile String biome = "Plains";
    private final String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public CompassHud() {
        super("hud:compass", 0, 4, 160, 16);
    }

    @Override
    public int layer() {
        return 5;
    }

    @Override
    public boolean isClickThrough() {
        return true;
    }

    @Override
    public boolean isMovable() {
        return true;
    }

    public void update(final float yaw, final String biome) {
        this.yaw = yaw;
        // A null biome falls back to "Plains".
        this.biome = biome != null ? biome : "Plains";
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

        ctx.fillRect(x, y, width, height, 0x40000000);

        // Shifting by half a 45° sector before flooring makes each name cover ±22.5° around its
        // heading. floorMod keeps negative yaw in range: −30 gives floor(−0.167) = −1, which maps
        // to index 7, "NW".
        final int dirIndex = Math.floorMod((int) Math.floor((yaw + 22.5) / 45.0), 8);
        final String dir = directions[dirIndex];
        // Java's % keeps the sign, so −30 prints as −30 rather than 330.
        final String text = dir + " (" + String.format("%.0f", yaw % 360) + ")";
        final int tw = ctx.textWidth(text);
        ctx.drawTextWithShadow(text, x + (width - tw) / 2, y + 3, 0xFFE8E8F0);

        final int bw = ctx.textWidth(biome);
        ctx.drawText(biome, x + (width - bw) / 2, y + height + 4, 0xFFA0A0B8);
    }
}
