package com.mivetix.mod.feature.hudinfo;

// SKELETON: to be replaced by the real implementation.
public class CompassOverlay {
    public static boolean isEnabled() { return false; }
    public static void setEnabled(boolean v) { }
    public static void render(net.minecraft.class_332 gui, int x, int y) { }
}
