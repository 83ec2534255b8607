package net.minecraft;

/** Stand-in for Minecraft's 3D vector. */
public record class_243(double x, double y, double z) {

    /** Length in the horizontal plane. */
    public double method_37267() {
        return Math.sqrt(x * x + z * z);
    }
}
