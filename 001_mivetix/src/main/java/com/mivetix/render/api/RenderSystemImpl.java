/*
 * Wraps a named backend in a render-system lifecycle. init fills the capabilities once and marks
 * the system ready, shutdown clears the ready flag, and the frame hooks do nothing. The
 * capabilities come from a fixed table rather than a query to the backend, and capabilities()
 * returns null until the first init.
 */
package com.mivetix.render.api;

import com.mivetix.api.render.Capabilities;
import com.mivetix.api.render.RenderBackend;
import com.mivetix.api.render.RenderContext;
import com.mivetix.api.render.RenderSystem;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Base renderer implementation.
 * <p>
 * Handles capability setup, initialization, and common lifecycle.
 */
public class RenderSystemImpl implements RenderSystem {

    private static final Logger log = LoggerFactory.getLogger(RenderSystemImpl.class);
    private final String name;
    private final RenderBackend backend;
    /**
     * Volatile so that isInitialized sees the latest value written by init or shutdown on another
     * thread.
     */
    private volatile boolean initialized;
    private Capabilities capabilities;

    public RenderSystemImpl(String name, RenderBackend backend) {
        this.name = name;
        this.backend = backend;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public RenderBackend backend() {
        return backend;
    }

    @Override
    public void init(RenderContext context) {
        // A second init while initialized returns early, keeping the first capabilities and
        // skipping the log lines.
        if (initialized) {
            return;
        }

        // Detect capabilities
        capabilities = detectCapabilities();

        initialized = true;
        log.info("Render system initialized: {} (backend: {})", name, backend.displayName());
        log.info("Renderer: {} | Vendor: {} | Version: {}",
                capabilities.renderer(), capabilities.vendor(), capabilities.version());
    }

    @Override
    public void beginFrame(RenderContext context) {
        // Called at start of each frame
    }

    @Override
    public void endFrame(RenderContext context) {
        // Called at end of each frame
    }

    @Override
    public void shutdown() {
        // Only the flag is cleared. capabilities keeps its value, and the next init detects the
        // capabilities again and replaces it.
        initialized = false;
        log.info("Render system shutdown: {}", name);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Capabilities capabilities() {
        return capabilities;
    }

    /**
     * Returns the fixed capabilities of the software renderer.
     */
    private Capabilities detectCapabilities() {
        // Gives the same values on every call, so an init after shutdown yields an equal result.
        return new Capabilities(
                16384,
                8,
                16,
                72,
                true,
                false,
                true,
                false,
                true,
                16.0f,
                4,
                true,
                false,
                false,
                false,
                "Hero Software Renderer",
                "Hero Client",
                "1.0"
        );
    }
}
