package com.mivetix.core.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Benchmarks shader performance and provides metrics for comparison.
 */
public class PerformanceProfiler {
    private static final Logger log = LoggerFactory.getLogger(PerformanceProfiler.class);

    /**
     * Wall-clock start times in ms. A second startBenchmark overwrites the first.
     */
    private final ConcurrentMap<String, Long> startTimes = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, BenchmarkResult> results = new ConcurrentHashMap<>();
    /** The render profiler's frame count at each start; a benchmark measures the frames drawn since. */
    private final ConcurrentMap<String, Integer> startFrames = new ConcurrentHashMap<>();
    private final com.mivetix.render.profiler.PerformanceProfiler frames;

    public PerformanceProfiler(com.mivetix.render.profiler.PerformanceProfiler frames) {
        this.frames = frames;
    }

    /**
     * Start a performance benchmark for a shader.
     *
     * @param shaderId the shader identifier
     */
    public void startBenchmark(String shaderId) {
        startTimes.put(shaderId, System.currentTimeMillis());
        startFrames.put(shaderId, frames.frameCount());
        log.info("Benchmark started for shader: {}", shaderId);
    }

    /**
     * Stop a benchmark and record results.
     *
     * @param shaderId the shader identifier
     * @return benchmark result
     */
    public BenchmarkResult stopBenchmark(String shaderId) {
        // Removing the start means each start is consumed by exactly one stop.
        Long start = startTimes.remove(shaderId);
        Integer startFrame = startFrames.remove(shaderId);
        // A stop without a start records an all-zero result and replaces any earlier result.
        if (start == null || startFrame == null) {
            BenchmarkResult result = new BenchmarkResult(shaderId, 0, 0, 0, 0, 0);
            results.put(shaderId, result);
            return result;
        }

        long duration = System.currentTimeMillis() - start;
        // Rates come from the frames the render pipeline timed since the start: the average over
        // their total time, the minimum from the slowest frame and the maximum from the fastest.
        // With no frame drawn all three are 0.
        List<Long> times = frames.frameTimesSince(startFrame);
        long total = times.stream().mapToLong(Long::longValue).sum();
        double avgFps = total > 0 ? times.size() * 1e9 / total : 0.0;
        double minFps = times.isEmpty() ? 0.0 : 1e9 / Math.max(1, times.stream().mapToLong(Long::longValue).max().getAsLong());
        double maxFps = times.isEmpty() ? 0.0 : 1e9 / Math.max(1, times.stream().mapToLong(Long::longValue).min().getAsLong());

        BenchmarkResult result = new BenchmarkResult(shaderId, avgFps, minFps, maxFps, duration, frames.frameCount() - startFrame);
        results.put(shaderId, result);

        log.info("Benchmark completed for shader {}: avg={}, min={}, max={}", shaderId, avgFps, minFps, maxFps);
        return result;
    }

    /**
     * Get benchmark results for a shader.
     *
     * @param shaderId the shader identifier
     * @return benchmark result or null
     */
    public BenchmarkResult getResults(String shaderId) {
        return results.get(shaderId);
    }

    /**
     * Get current average FPS.
     *
     * @param shaderId the shader identifier
     * @return average FPS
     */
    public double getAverageFPS(String shaderId) {
        BenchmarkResult result = results.get(shaderId);
        // 0.0 means no stored result, a stop without a start, or no frame drawn during the run.
        return result == null ? 0.0 : result.avgFps();
    }

    /**
     * Get minimum FPS seen.
     *
     * @param shaderId the shader identifier
     * @return minimum FPS
     */
    public double getMinFPS(String shaderId) {
        BenchmarkResult result = results.get(shaderId);
        return result == null ? 0.0 : result.minFps();
    }

    /**
     * Compare performance between shaders.
     *
     * @param shaderId1 first shader
     * @param shaderId2 second shader
     * @return map of performance metrics
     */
    public Map<String, Double> compareBenchmarks(String shaderId1, String shaderId2) {
        Map<String, Double> map = new HashMap<>();
        map.put(shaderId1, getAverageFPS(shaderId1));
        map.put(shaderId2, getAverageFPS(shaderId2));
        // If both ids are equal, the immutable map holds a single entry.
        return Map.copyOf(map);
    }

    /**
     * Clear benchmark results.
     *
     * @param shaderId the shader identifier
     */
    public void clearResults(String shaderId) {
        // Also drops a running start, so a later stop records the all-zero result.
        results.remove(shaderId);
        startTimes.remove(shaderId);
        startFrames.remove(shaderId);
    }
}
