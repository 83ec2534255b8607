package com.mivetix.api.render.queue;

/**
 * One thing to draw this frame. Commands are ordered by render type, then distance, then layer.
 */
public record RenderCommand(long id, RenderType renderType, double distanceToCamera, int layer,
                            boolean translucent) {

    /** Declared in draw order. */
    public enum RenderType { SOLID, CUTOUT, TRANSPARENT }
}
