/*
 * Static argument checks that throw at once with the caller's message, so a bad argument stops the
 * call before any work is done.
 */
package com.mivetix.common.util;

/**
 * Argument checks that fail fast with the caller's message.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns the checked value itself, so the check can sit inline in an assignment.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
