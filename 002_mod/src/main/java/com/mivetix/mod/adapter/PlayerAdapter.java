/*
 * Exposes single values read from field_1724 of the client instance that class_310.method_1551
 * returns, looked up again on every call. When field_1724 is null, each getter returns a default
 * instead of throwing. The defaults are "unknown" for the name and dimension, an empty string for
 * getUUID, 0 for numbers and false for the two boolean checks.
 */
package com.mivetix.mod.adapter;

public class PlayerAdapter {

    public String getUsername() {
        var mc = net.minecraft.class_310.method_1551();
        // Because the default is the literal "unknown", callers cannot tell a missing player from
        // one whose method_5820 returns that text.
        return mc.field_1724 != null ? mc.field_1724.method_5820() : "unknown";
    }

    public String getUUID() {
        var mc = net.minecraft.class_310.method_1551();
        // The empty default lets callers test for a missing player with isEmpty.
        return mc.field_1724 != null ? mc.field_1724.method_5845() : "";
    }

    public double getHealth() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_6032() : 0;
    }

    public double getMaxHealth() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_6063() : 0;
    }

    public int getFoodLevel() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_7344().method_7586() : 0;
    }

    public double getX() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_23317() : 0;
    }

    public double getY() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_23318() : 0;
    }

    public double getZ() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_23321() : 0;
    }

    public float getYaw() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_36454() : 0;
    }

    public float getPitch() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_36455() : 0;
    }

    public int getExperienceLevel() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.field_7520 : 0;
    }

    public String getDimension() {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return "unknown";
        // Builds the string from method_29177 of the key that method_27983 returns for the world
        // from method_37908. WorldAdapter.getWorldName uses the same chain on field_1687.
        return mc.field_1724.method_37908().method_27983().method_29177().toString();
    }

    public boolean isCreative() {
        var mc = net.minecraft.class_310.method_1551();
        // The && short-circuits, so method_7337 is never called when field_1724 is null.
        return mc.field_1724 != null && mc.field_1724.method_7337();
    }

    public boolean isSpectator() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null && mc.field_1724.method_7325();
    }
}
