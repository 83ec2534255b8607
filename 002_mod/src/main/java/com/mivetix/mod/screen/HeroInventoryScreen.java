/*
 * Shows the local player's inventory as the bootstrap's InventoryAdapter reports it, alongside the
 * cape ids the player owns with their names from CapeRegistry. The report covers held and offhand
 * items, armor value, slot usage and a scrollable list of filled main-inventory slots.
 * method_25426 builds only a Close button. Everything else is drawn anew in method_25394, so the
 * figures follow the inventory each frame. method_25401 changes the scroll field, which shifts the
 * item list only.
 */
package com.mivetix.mod.screen;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.capes.CapeRegistry;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixBootstrap;
import com.mivetix.mod.MiveTixMod;
import com.mivetix.mod.adapter.InventoryAdapter;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The local player's items through the inventory adapter (hands, armor value, every filled slot)
 * and the capes the player owns.
 */
@Environment(EnvType.CLIENT)
public class HeroInventoryScreen extends class_437 {

    /**
     * Pixel offset subtracted from where the item list starts; never below 0.
     */
    private int scroll = 0;

    public HeroInventoryScreen() {
        super(class_2561.method_43470("Inventory Tools"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    /** The item's id and the stack's count, or "empty". */
    private static String describe(class_1799 stack) {
        // Empty stacks are caught first, so no id lookup runs for them.
        if (stack.method_7960()) return "§8empty";
        var key = stack.method_41409().method_40230();
        // Falls back to "?" when the registry key is absent. A stack of 16 shows its id followed
        // by x16.
        return "§f" + (key.isPresent() ? key.get().method_29177().toString() : "?") + " §7x" + stack.method_7947();
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        MiveTixBootstrap b = MiveTixMod.getBootstrap();
        InventoryAdapter inv = b.inventory();
        int lineH = 12;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lInventory Tools"), 10, 8, 0xFF7C3AED);
        List<class_1799> main = inv.getMainInventory();
        long used = main.stream().filter(s -> !s.method_7960()).count();
        int y = 30;
        // getSelectedSlot is shown plus one, so index 0 reads as slot 1.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Held (slot " + (inv.getSelectedSlot() + 1) + "): " + describe(inv.getHeldItem())), 10, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Offhand: " + describe(inv.getOffhandItem())), 10, y, 0); y += lineH;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Armor: §f" + inv.getTotalArmorValue()), 10, y, 0); y += lineH;
        // An extra 6 pixels separate the summary lines from the Items heading.
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Slots used: §f" + used + "/" + inv.getMainInventorySize()), 10, y, 0); y += lineH + 6;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fItems"), 10, y, 0);
        int top = y + 14;
        if (used == 0) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Inventory is empty."), 10, top, 0);
        }
        // Rows start at top minus scroll. A row is drawn only when its y lies between top and
        // field_22790 - 20, so rows scrolled above the heading are hidden but still advance y.
        y = top - scroll;
        for (int i = 0; i < main.size(); i++) {
            if (main.get(i).method_7960()) continue;
            if (y >= top && y <= this.field_22790 - 20) {
                // The number shown is the slot index plus one, so gaps left by empty slots stay
                // visible in the numbering.
                DrawStringCompat.draw(gui, font, class_2561.method_43470("§7" + (i + 1) + ": " + describe(main.get(i))), 10, y, 0);
            }
            // y advances only for filled slots, because empty ones were skipped above.
            y += lineH;
        }

        int rx = this.field_22789 / 2 + 20, ry = 30;
        List<String> capes = b.capeOwnership().getPlayerCapes(b.player().getUUID());
        CapeRegistry registry = MiveTix.getInstance().services().require(CapeRegistry.class);
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fCapes (" + capes.size() + ")"), rx, ry, 0);
        if (capes.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No capes owned."), rx, ry + lineH, 0);
        }
        for (String id : capes) {
            CapeRegistry.Cape cape = registry.get(id);
            // An id missing from the registry is shown raw instead of as a name and type.
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + (cape != null ? cape.name() + " §7" + cape.type() : id)), rx, ry += lineH, 0);
        }
    }

    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Each scroll unit moves 12 pixels, one row, and scrolling up past the top clamps at 0.
        // From scroll 0, sy of -2 gives 0 - (-24) = 24.
        scroll = Math.max(0, scroll - (int) (sy * 12));
        return true;
    }
}
