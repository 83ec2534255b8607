/*
 * Holds the fixed viewport size and per-frame timing for renderers. beginFrame updates the timing
 * and the frame counter once per frame, and setPartialTick is set separately.
 */
package com.mivetix.render.api;

import com.mivetix.api.render.RenderContext;

/**
 * Per-frame render context.
 */
public class RenderContextImpl implements RenderContext {

    private final int width;
    private final int height;
    private long frameTimeNs;
    private float deltaTime;
    private int frameCount;
    private float partialTick;

    public RenderContextImpl(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void beginFrame(long frameTimeNs) {
        this.frameTimeNs = frameTimeNs;
        // The first frame has no measured duration, so it uses 0.016 s. Later frames convert
        // nanoseconds to seconds, so 16_666_667 ns gives about 0.0167 s. The counter is
        // incremented only after this check.
        this.deltaTime = frameCount > 0 ? frameTimeNs / 1_000_000_000f : 0.016f;
        this.frameCount++;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    @Override
    public long frameTimeNs() {
        return frameTimeNs;
    }

    @Override
    public float deltaTime() {
        return deltaTime;
    }

    @Override
    public int frameCount() {
        return frameCount;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public float partialTick() {
        return partialTick;
    }
}
