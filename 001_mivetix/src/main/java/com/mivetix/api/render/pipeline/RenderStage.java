package com.mivetix.api.render.pipeline;

/**
 * The stages of one frame, in the order they run.
 */
public enum RenderStage {
    CULLING, OPAQUE, TRANSPARENT, PARTICLES, ENTITIES, UI, POST_PROCESS, DONE
}
