package net.minecraft;

/** Stand-in for Minecraft's action result. */
public enum class_1269 {
    SUCCESS,
    PASS,
    FAIL
}
