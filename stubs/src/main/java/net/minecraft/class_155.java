package net.minecraft;

/** Stand-in for Minecraft's shared constants: the game version. */
public final class class_155 {

    private class_155() {
    }

    public static class_6489 method_16673() {
        return new class_6489("1.21.4");
    }
}
