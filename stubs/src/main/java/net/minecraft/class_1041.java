package net.minecraft;

/** Stand-in for Minecraft's window: its size, at GUI scale 1, so the scaled size is the same. */
public class class_1041 {

    private final int scaledWidth;
    private final int scaledHeight;

    public class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_4480() {
        return scaledWidth;
    }

    public int method_4507() {
        return scaledHeight;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
