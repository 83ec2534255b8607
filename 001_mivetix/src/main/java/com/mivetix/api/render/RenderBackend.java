package com.mivetix.api.render;

/**
 * The graphics interface a render system draws through.
 */
public enum RenderBackend {
    OPENGL("OpenGL"),
    VULKAN("Vulkan");

    private final String displayName;

    RenderBackend(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
