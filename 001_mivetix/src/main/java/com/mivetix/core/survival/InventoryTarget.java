package com.mivetix.core.survival;

/**
 * An item a project needs: how many are required and how many are collected.
 */
public record InventoryTarget(String itemId, String itemName, int required, int current) {

    public InventoryTarget withCurrent(int current) {
        return new InventoryTarget(itemId, itemName, required, current);
    }

    public boolean isComplete() {
        return current >= required;
    }
}
