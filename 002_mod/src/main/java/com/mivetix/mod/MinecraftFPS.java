package com.mivetix.mod;

/**
 * The frame rate last read from the client, kept where screens can read it without the client.
 */
public final class MinecraftFPS {
    private static volatile int fps;

    private MinecraftFPS() {}

    public static void set(int value) { fps = value; }
    public static int get() { return fps; }
}
