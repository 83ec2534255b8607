package net.minecraft;

/** Stand-in for Minecraft's block view (something blocks can be read from). */
public interface class_1922 {
}
