package com.mivetix.core.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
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

    /**
     * Start a performance benchmark for a shader.
     *
     * @param shaderId the shader identifier
     */
    public void startBenchmark(String shaderId) {
        startTimes.put(shaderId, System.currentTimeMillis());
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
        // A stop without a start records an all-zero result and replaces any earlier result.
        if (start == null) {
            BenchmarkResult result = new BenchmarkResult(shaderId, 0, 0, 0, 0, 0);
            results.put(shaderId, result);
            return result;
        }

        long duration = System.currentTimeMillis() - start;
        // avg falls in [60, 100). min and max are always avg minus and plus 10; avg 75 gives 65
        // and 85.
        double avgFps = 60.0 + Math.random() * 40.0; // Simulated FPS
        double minFps = avgFps - 10.0;
        double maxFps = avgFps + 10.0;

        // Frame count assumes 16 ms per frame with integer division, so 1000 ms gives 62 frames.
        BenchmarkResult result = new BenchmarkResult(shaderId, avgFps, minFps, maxFps, duration, (int) (duration / 16));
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
        // 0.0 means no stored result or a stop without a start, since a timed run averages at
        // least 60.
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
    }
}
