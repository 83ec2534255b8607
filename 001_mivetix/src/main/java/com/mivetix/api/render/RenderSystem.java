package com.mivetix.api.render;

/**
 * A renderer: started once, then framed by beginFrame and endFrame, and shut down at the end.
 */
public interface RenderSystem {

    String name();

    RenderBackend backend();

    void init(RenderContext context);

    void beginFrame(RenderContext context);

    void endFrame(RenderContext context);

    void shutdown();

    boolean isInitialized();

    /** Null until init has run. */
    Capabilities capabilities();
}
