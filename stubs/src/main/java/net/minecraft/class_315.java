package net.minecraft;

/** Stand-in for Minecraft's game options: mouse sensitivity, view distance and gamma. */
public class class_315 {

    private final class_7172<Double> mouseSensitivity = new class_7172<>(0.5);
    private final class_7172<Double> gamma = new class_7172<>(0.5);
    private int viewDistance = 12;

    public class_7172<Double> method_42495() {
        return mouseSensitivity;
    }

    public class_7172<Double> method_42473() {
        return gamma;
    }

    /** The view distance in chunks. */
    public int method_38521() {
        return viewDistance;
    }
}
