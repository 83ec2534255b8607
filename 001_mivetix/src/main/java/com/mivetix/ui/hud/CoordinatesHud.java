/*
 * Renders one click-through line of position, dimension and direction text at the component's
 * origin, using values pushed in by update. The values are held in volatile fields and read
 * directly at render time.
 */
package com.mivetix.ui.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.ui.component.AbstractComponent;

public class CoordinatesHud extends AbstractComponent implements HudElement {

    private volatile double xPos;
    private volatile double yPos;
    private volatile double zPos;
    private volatile String dimension = "overworld";
    private volatile String direction = "N";

    public CoordinatesHud() {
        super("hud:coords", 4, 20, 160, 12);
    }

    @Override
    public int layer() {
        return 10;
    }

    @Override
    public boolean isClickThrough() {
        return true;
    }

    /**
     * dim and dir are stored as given; String.format prints a null one as "null".
     */
    public void update(final double x, final double y, final double z, final String dim, final String dir) {
        this.xPos = x;
        this.yPos = y;
        this.zPos = z;
        this.dimension = dim;
        this.direction = dir;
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

        // Coordinates are shown to one decimal place, so 12.345 prints as 12.3.
        final String text = String.format("XYZ: %.1f / %.1f / %.1f  [%s] %s", xPos, yPos, zPos, dimension, direction);
        ctx.drawTextWithShadow(text, x, y, 0xFFE8E8F0);
    }
}
