package com.mivetix.mod.ui;

/**
 * Frame-time easing for screen animations.
 */
public final class AnimationUtil {
    private static long lastFrame = System.nanoTime();

    private AnimationUtil() {}

    /**
     * Seconds since the previous call, at most 0.1 so a long pause does not jump an animation.
     */
    public static synchronized float getDelta() {
        long now = System.nanoTime();
        float delta = (now - lastFrame) / 1_000_000_000f;
        lastFrame = now;
        return Math.min(0.1f, delta);
    }

    /** Moves from toward to by the fraction t, clamped to 0..1. */
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * Math.max(0f, Math.min(1f, t));
    }
}
