package com.mivetix.core.shader;

/**
 * Frame rates measured while a shader was benchmarked, over durationMs and frameCount frames.
 */
public record BenchmarkResult(String shaderId, double avgFps, double minFps, double maxFps, long durationMs,
                              int frameCount) {
}
