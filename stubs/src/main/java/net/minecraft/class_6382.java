package net.minecraft;

/** Stand-in for Minecraft's narration message builder; the stand-in host narrates nothing. */
public interface class_6382 {
}
