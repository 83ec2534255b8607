/*
 * Shows round-trip ping and packet-loss percentage as one click-through line, coloured by latency.
 */
package com.mivetix.ui.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.ui.component.AbstractComponent;

public class PingHud extends AbstractComponent implements HudElement {

    private volatile int ping;
    private volatile int packetLoss;

    public PingHud() {
        super("hud:ping", 4, 36, 120, 12);
    }

    @Override
    public int layer() {
        return 10;
    }

    @Override
    public boolean isClickThrough() {
        return true;
    }

    public void update(final int ping, final int packetLoss) {
        this.ping = ping;
        this.packetLoss = packetLoss;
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

        // Under 50 ms is green, 50–99 amber, and 100 and above red.
        final int color = ping < 50 ? 0xFF4CAF50 : ping < 100 ? 0xFFFFC107 : 0xFFF44336;
        // %% emits a literal percent sign, so 42 and 3 render as "42ms (3% loss)".
        final String text = String.format("%dms (%d%% loss)", ping, packetLoss);
        ctx.drawTextWithShadow(text, x, y, color);
    }
}
