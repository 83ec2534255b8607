package net.minecraft;

import java.util.List;

/**
 * Stand-in for Minecraft's game options: the movement keys, mouse sensitivity, view distance and
 * gamma.
 */
public class class_315 {

    public final class_304 field_1894 = new class_304("key.forward", 'W', "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 'A', "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 'S', "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 'D', "key.categories.movement");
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

    /** The game's own key bindings. */
    public List<class_304> keyBindings() {
        return List.of(field_1894, field_1913, field_1881, field_1849);
    }
}
