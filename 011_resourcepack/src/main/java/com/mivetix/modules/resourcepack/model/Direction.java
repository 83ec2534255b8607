package com.mivetix.modules.resourcepack.model;

import java.util.Locale;

/**
 * The six faces of a model element, named as in model JSON.
 */
public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    /** The lower-case name used as a face key in model JSON. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The direction a face key names, "bottom" and "top" as down and up; null for any other key. */
    public static Direction fromString(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        for (Direction direction : values()) {
            if (direction.getName().equals(key)) return direction;
        }
        return switch (key) {
            case "bottom" -> DOWN;
            case "top" -> UP;
            default -> null;
        };
    }
}
