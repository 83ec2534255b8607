package net.minecraft;

/**
 * Stand-in for Minecraft's key binding: a named binding to a key, with the presses not yet
 * handled counted until wasPressed takes them.
 */
public class class_304 {

    private final String translationKey;
    private final String category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.boundKey = new class_3675.class_306(code);
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    /** Whether the key is held. */
    public boolean method_1434() {
        return pressed;
    }

    /** Takes one unhandled press, if there is one. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) {
        if (pressed && !this.pressed) {
            timesPressed++;
        }
        this.pressed = pressed;
    }

    /** The bound key's name. */
    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.name());
    }

    public void method_1422(class_3675.class_306 key) {
        this.boundKey = key;
    }

    public class_3675.class_306 boundKey() {
        return boundKey;
    }
}
