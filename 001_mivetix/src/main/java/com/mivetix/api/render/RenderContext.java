package com.mivetix.api.render;

/**
 * What a renderer knows about the frame it draws: its timing and the size of the target.
 */
public interface RenderContext {

    /** Length of this frame in nanoseconds. */
    long frameTimeNs();

    /** Length of this frame in seconds. */
    float deltaTime();

    int frameCount();

    int width();

    int height();

    /** Fraction of the game tick already passed, 0 to 1. */
    float partialTick();
}
