package net.minecraft;

/** Stand-in for Minecraft's input utilities: keys by GLFW key code. */
public final class class_3675 {

    private class_3675() {
    }

    /** The key for a key code. */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return new class_306(keyCode);
    }

    /** Stand-in for an input key. */
    public record class_306(int code) {

        /** The key's translation key, e.g. key.keyboard.r, or key.keyboard.unknown when unbound. */
        public String method_1441() {
            return "key.keyboard." + name().toLowerCase();
        }

        /** A readable name: the letter or digit, else the key code. */
        public String name() {
            if (code < 0) {
                return "unknown";
            }
            if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) {
                return String.valueOf((char) code);
            }
            return switch (code) {
                case 44 -> ",";
                case 47 -> "/";
                case 256 -> "Escape";
                default -> code >= 290 && code <= 314 ? "F" + (code - 289) : "key" + code;
            };
        }
    }
}
