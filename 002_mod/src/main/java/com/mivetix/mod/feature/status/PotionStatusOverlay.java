package com.mivetix.mod.feature.status;

// SKELETON: to be replaced by the real implementation.
public class PotionStatusOverlay {
    public static boolean isEnabled() { return false; }
    public static void setEnabled(boolean v) { }
    public static void render(net.minecraft.class_332 gui, int x, int y) { }
}
