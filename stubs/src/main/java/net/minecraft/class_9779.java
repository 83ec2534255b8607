package net.minecraft;

/** Stand-in for Minecraft's render tick counter handed to HUD renderers. */
public interface class_9779 {
}
