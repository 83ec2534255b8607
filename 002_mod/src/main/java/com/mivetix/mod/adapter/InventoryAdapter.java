/*
 * Reads inventory data from the client instance that class_310.method_1551 returns, through its
 * field_1724 member and the container that member's method_31548 returns. Every method fetches
 * that instance again. When field_1724 is null, each method returns a fixed default: 0, an empty
 * list or class_1799.field_8037. The list methods build a new ArrayList on each call, and hasItem
 * is built on getItemCount.
 */
package com.mivetix.mod.adapter;

import java.util.ArrayList;
import java.util.List;

public class InventoryAdapter {

    public int getMainInventorySize() {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        return mc.field_1724.method_31548().method_5439();
    }

    public List<net.minecraft.class_1799> getMainInventory() {
        var mc = net.minecraft.class_310.method_1551();
        List<net.minecraft.class_1799> items = new ArrayList<>();
        if (mc.field_1724 == null) return items;

        // The size is read again on each pass, and slots are added in index order, so a size of 4
        // gives slots 0 to 3.
        for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
            items.add(mc.field_1724.method_31548().method_5438(i));
        }
        return items;
    }

    public int getHotbarSize() {
        // Fixed at 9, matching the index range 0 to 8 that getHotbar reads.
        return 9;
    }

    public List<net.minecraft.class_1799> getHotbar() {
        var mc = net.minecraft.class_310.method_1551();
        List<net.minecraft.class_1799> items = new ArrayList<>();
        if (mc.field_1724 == null) return items;

        for (int i = 0; i < 9; i++) {
            items.add(mc.field_1724.method_31548().method_5438(i));
        }
        return items;
    }

    public net.minecraft.class_1799 getHeldItem() {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return net.minecraft.class_1799.field_8037;
        return mc.field_1724.method_6047();
    }

    public net.minecraft.class_1799 getOffhandItem() {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return net.minecraft.class_1799.field_8037;
        return mc.field_1724.method_6079();
    }

    public int getSelectedSlot() {
        var mc = net.minecraft.class_310.method_1551();
        // A 0 returned here cannot be told apart from a real selection of slot 0.
        if (mc.field_1724 == null) return 0;
        return mc.field_1724.method_31548().field_7545;
    }

    public int getItemCount(String itemId) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return 0;

        int count = 0;
        for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
            net.minecraft.class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (!stack.method_7960()) {
                var key = stack.method_41409().method_40230();
                // Slots whose method_40230 key is empty are skipped. The match is exact string
                // equality with no normalising, so two matching stacks of 16 and 5 give 21.
                if (key.isPresent() && key.get().method_29177().toString().equals(itemId)) {
                    count += stack.method_7947();
                }
            }
        }
        return count;
    }

    public boolean hasItem(String itemId) {
        return getItemCount(itemId) > 0;
    }

    public double getTotalArmorValue() {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return 0;

        double value = 0;
        for (net.minecraft.class_1799 stack : mc.field_1724.method_5661()) {
            // Only items that are class_1738 instances add to the sum; every other stack counts 0,
            // and an empty armour list gives 0.0.
            if (!stack.method_7960() && stack.method_7909() instanceof net.minecraft.class_1738 armor) {
                value += armor.method_7687();
            }
        }
        return value;
    }
}
