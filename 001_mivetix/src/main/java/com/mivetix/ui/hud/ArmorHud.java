/*
 * Draws a movable, click-through row of up to four armor durability boxes, each 26 pixels wide and
 * spaced 28 apart from the component's x. Callers fill slots by index through updateSlot. Slots
 * that were never given a name are skipped during render, and later filled slots shift left into
 * their place.
 */
package com.mivetix.ui.hud;

import com.mivetix.api.ui.DrawingContext;
import com.mivetix.ui.component.AbstractComponent;

import java.util.ArrayList;
import java.util.List;

public class ArmorHud extends AbstractComponent implements HudElement {

    private final List<ArmorSlot> slots = new ArrayList<>();

    public ArmorHud() {
        super("hud:armor", 0, 0, 110, 16);
        for (int i = 0; i < 4; i++) {
            slots.add(new ArmorSlot());
        }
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

    /**
     * Indices outside 0–3 are ignored.
     */
    public void updateSlot(final int index, final String name, final int durability, final int maxDurability) {
        if (index >= 0 && index < slots.size()) {
            final ArmorSlot slot = slots.get(index);
            slot.name = name;
            slot.durability = durability;
            slot.maxDurability = maxDurability;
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

        int sx = x;
        for (final ArmorSlot slot : slots) {
            if (slot.name == null) continue;

            // The ratio falls back to 1.0 when max durability is zero or negative. Above 0.6 draws
            // green, above 0.3 amber, and anything lower red, so 45/100 = 0.45 is amber.
            final float ratio = slot.maxDurability > 0 ? (float) slot.durability / slot.maxDurability : 1.0f;
            final int color = ratio > 0.6 ? 0xFF4CAF50 : ratio > 0.3 ? 0xFFFFC107 : 0xFFF44336;

            ctx.fillRect(sx, y, 26, 14, 0xFF202138);
            ctx.drawRect(sx, y, 26, 14, 0xFF3A3D5C, 1.0f);

            final String dur = String.valueOf(slot.durability);
            final int tw = ctx.textWidth(dur);
            // Centres the number in the 26-pixel box using the measured text width.
            ctx.drawText(dur, sx + (26 - tw) / 2, y + 2, color);

            sx += 28;
        }
    }

    private static class ArmorSlot {
        String name;
        int durability;
        int maxDurability;
    }
}
