package com.mivetix.core.shader;

/**
 * A frame captured while previewing a shader.
 */
public record PreviewFrame(String shaderId, byte[] data, int width, int height, long capturedAt) {
}
