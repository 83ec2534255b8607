package com.mivetix.api.render;

/**
 * What the graphics device supports, as detected when a render system starts.
 */
public record Capabilities(
        int maxTextureSize,
        int maxColorAttachments,
        int maxVertexAttributes,
        int maxTextureUnits,
        boolean instancing,
        boolean computeShaders,
        boolean framebuffers,
        boolean geometryShaders,
        boolean anisotropicFiltering,
        float maxAnisotropy,
        int maxSamples,
        boolean vertexArrays,
        boolean tessellation,
        boolean meshShaders,
        boolean rayTracing,
        String renderer,
        String vendor,
        String version) {
}
