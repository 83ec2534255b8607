/*
 * Reads world state from field_1687 of the client instance that class_310.method_1551 returns,
 * fetched again on every call. Each method guards against a null field_1687 with a fixed default.
 * isDay gets its answer from getDayTime rather than reading the world itself.
 */
package com.mivetix.mod.adapter;

public class WorldAdapter {

    public String getWorldName() {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return "unknown";
        return mc.field_1687.method_27983().method_29177().toString();
    }

    public long getGameTime() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1687 != null ? mc.field_1687.method_8510() : 0;
    }

    public long getDayTime() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1687 != null ? mc.field_1687.method_8532() : 0;
    }

    public boolean isRaining() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1687 != null && mc.field_1687.method_8419();
    }

    public boolean isThundering() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1687 != null && mc.field_1687.method_8546();
    }

    public String getBiome(net.minecraft.class_2338 pos) {
        var mc = net.minecraft.class_310.method_1551();
        // A null pos is also answered with "unknown", and so is a holder whose method_40230 key is
        // empty.
        if (mc.field_1687 == null || pos == null) return "unknown";
        var holder = mc.field_1687.method_23753(pos);
        var key = holder.method_40230();
        return key.map(k -> k.method_29177().toString()).orElse("unknown");
    }

    public net.minecraft.class_2680 getBlock(net.minecraft.class_2338 pos) {
        var mc = net.minecraft.class_310.method_1551();
        // Unlike the other getters, this returns null when field_1687 is null, and pos is not
        // checked here.
        if (mc.field_1687 == null) return null;
        return mc.field_1687.method_8320(pos);
    }

    public int getLightLevel(net.minecraft.class_2338 pos) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        return mc.field_1687.method_22339(pos);
    }

    public int getSeaLevel() {
        var mc = net.minecraft.class_310.method_1551();
        return mc.field_1687 != null ? mc.field_1687.method_8615() : 63;
    }

    public boolean isDay() {
        long time = getDayTime();
        // Takes the position within a 24000 cycle: 30000 gives 6000 and counts as day, while 37000
        // gives 13000 and does not.
        return (time % 24000) < 13000;
    }
}
