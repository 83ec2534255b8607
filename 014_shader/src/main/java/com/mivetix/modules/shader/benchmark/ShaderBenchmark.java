package com.mivetix.modules.shader.benchmark;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.modules.shader.library.ShaderLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Benchmarks shader performance, supports comparison of multiple shaders,
 * keeps run history, and provides rankings and recommendations.
 * The frames it times are drawn by a stand-in for the host's renderer (drawFrame).
 */
public final class ShaderBenchmark {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    private static final int DEFAULT_FRAME_COUNT = 300;
    /** Size of the frames the stand-in renderer draws. */
    private static final int FRAME_WIDTH = 64;
    private static final int FRAME_HEIGHT = 36;

    // -----------------------------------------------------------------------
    // Types
    // -----------------------------------------------------------------------

    /**
     * Immutable result of a single benchmark run.
     */
    public record BenchmarkResult(
            String shaderId,
            double fps,
            double frameTimeMs,
            double memoryDeltaMb,
            double gpuLoadPct,
            int quality,
            long durationMs,
            Map<String, Object> settings
    ) {
        public String summary() {
            return String.format(
                    "[%s] FPS=%.1f, Frame=%.2fms, VRAM=%.1fMB, GPU=%.1f%%",
                    shaderId, fps, frameTimeMs, memoryDeltaMb, gpuLoadPct);
        }
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final ShaderLibrary library;
    private final Map<String, List<BenchmarkResult>> history = new LinkedHashMap<>();

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public ShaderBenchmark(ShaderLibrary library) {
        this.library = library;
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Benchmarks the given shader by timing the frames it takes to draw.
     * <p>
     * The game's renderer belongs to the host, so frames are drawn by a CPU stand-in: one shading
     * pass per quarter unit of the shader's complexity, each into its own render target. FPS and
     * frame time are measured; the load is the share of a 60 FPS frame budget a frame takes, and
     * the memory is what the render targets take.
     *
     * @param shaderId       the shader to benchmark
     * @param durationFrames how many frames to draw
     * @return the benchmark result
     */
    public BenchmarkResult runBenchmark(String shaderId, int durationFrames) {
        // Zero or negative counts fall back to 300, so frames is at least 1 and the averages below
        // never divide by zero.
        int frames = durationFrames > 0 ? durationFrames : DEFAULT_FRAME_COUNT;

        // An unknown id yields null, which takes the fixed 2.0 complexity path. The run is still
        // recorded in history under the requested id.
        ShaderLibrary.ShaderEntry shader = library.get(shaderId).orElse(null);

        double complexityFactor = computeComplexityFactor(shader);
        float[][] targets = new float[(int) Math.ceil(complexityFactor * 4)][FRAME_WIDTH * FRAME_HEIGHT];
        double gpuSum = 0;
        long start = System.nanoTime();
        for (int i = 0; i < frames; i++) {
            long frameStart = System.nanoTime();
            drawFrame(targets, i);
            double frameMs = (System.nanoTime() - frameStart) / 1e6;
            gpuSum += Math.min(100.0, frameMs / (1000.0 / 60) * 100);
        }
        double elapsedMs = Math.max(1e-3, (System.nanoTime() - start) / 1e6);

        double avgFps = frames * 1000.0 / elapsedMs;
        // Frame time comes from the averaged FPS. At 60 FPS it is about 16.67 ms.
        double frameTimeMs = 1000.0 / avgFps;
        double targetMemoryMb = targets.length * targets[0].length * (double) Float.BYTES / (1024 * 1024);
        double avgGpuLoad = gpuSum / frames;

        int quality = computeQualityScore(complexityFactor, avgFps);
        // The measured wall time, truncated to whole ms.
        long durationMs = (long) elapsedMs;

        // Fixed descriptive settings, identical for every run. Map.of makes them immutable and
        // rejects null values.
        Map<String, Object> settings = Map.of(
                "resolution", "1920x1080",
                "renderDistance", 12,
                "particles", "decreased",
                "clouds", "fancy",
                "vsync", false
        );

        BenchmarkResult result = new BenchmarkResult(
                shaderId, avgFps, frameTimeMs, targetMemoryMb, avgGpuLoad,
                quality, durationMs, settings);

        // Store in history
        history.computeIfAbsent(shaderId, k -> new ArrayList<>()).add(result);

        return result;
    }

    /**
     * Runs benchmarks for multiple shaders and returns ranked results (best FPS first).
     */
    public List<BenchmarkResult> runComparison(List<String> shaderIds) {
        List<BenchmarkResult> results = new ArrayList<>();
        for (String id : shaderIds) {
            // This always runs the default 300 frames. A repeated id runs again and adds another
            // history entry.
            results.add(runBenchmark(id, DEFAULT_FRAME_COUNT));
        }
        // List.sort is stable, so equal FPS values keep the order of shaderIds.
        results.sort(Comparator.comparingDouble(BenchmarkResult::fps).reversed());
        return Collections.unmodifiableList(results);
    }

    /**
     * Returns all historical benchmark results for a given shader.
     */
    public List<BenchmarkResult> getBenchmarkHistory(String shaderId) {
        // This is a read-only view of the live list, so runs added later show up through it.
        return Collections.unmodifiableList(history.getOrDefault(shaderId, List.of()));
    }

    /**
     * Returns all shaders ranked by their average benchmarked FPS, or estimated FPS
     * when no history exists (highest first).
     */
    public List<Map.Entry<String, Double>> getRankedShaders() {
        // Shaders with runs use the mean of all their recorded FPS. The rest use the
        // hardware-neutral estimate (base 144). Ids benchmarked but absent from the library are
        // not listed.
        return library.getAll().stream()
                .map(e -> Map.entry(e.id(),
                        getBenchmarkHistory(e.id()).stream()
                                .mapToDouble(BenchmarkResult::fps)
                                .average()
                                .orElse(computeEstimatedFps(e))))
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .toList();
    }

    /**
     * Recommends the shader with the highest estimated FPS on the given hardware.
     */
    public String getRecommendedShader(HardwareInfo hardware) {
        // An empty library yields "". On ties, max keeps the earliest entry in getAll order.
        return library.getAll().stream()
                .max(Comparator.comparingDouble(e -> computeEstimatedFps(e, hardware)))
                .map(ShaderLibrary.ShaderEntry::id)
                .orElse("");
    }

    /**
     * Returns a 0-100 benchmark score for the shader.
     */
    public int getBenchmarkScore(String shaderId) {
        List<BenchmarkResult> results = history.get(shaderId);
        if (results == null || results.isEmpty()) {
            // Use feature-based estimate
            ShaderLibrary.ShaderEntry entry = library.get(shaderId).orElse(null);
            // With no runs for an unknown id, factor 2.0 gives an estimate of 51. The score is
            // then round(32*0.6 + 30.6*0.4) = 31.
            return computeQualityScore(computeComplexityFactor(entry), computeEstimatedFps(entry));
        }
        // Only the most recent run counts, not the average over history.
        BenchmarkResult last = results.getLast();
        return computeQualityScore(computeComplexityFactor(
                library.get(shaderId).orElse(null)), last.fps());
    }

    /**
     * Returns the total number of benchmark runs stored for a shader.
     */
    public int getHistorySize(String shaderId) {
        return history.getOrDefault(shaderId, List.of()).size();
    }

    /**
     * Clears the benchmark history for a given shader.
     */
    public void clearHistory(String shaderId) {
        history.remove(shaderId);
    }

    /**
     * Clears all benchmark history.
     */
    public void clearAllHistory() {
        history.clear();
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    /** The stand-in renderer: each pass shades every pixel from the pass before it. */
    private static void drawFrame(float[][] targets, int frame) {
        for (int pass = 0; pass < targets.length; pass++) {
            float[] target = targets[pass];
            for (int px = 0; px < target.length; px++) {
                float previous = pass == 0 ? 1f : targets[pass - 1][px];
                target[px] = previous * (float) Math.sin(px * 0.01 + frame * 0.1 + pass);
            }
        }
    }

    /**
     * Estimates a complexity factor on a scale from 0.5 (lightweight) up to 6.0 (heavy).
     * Unknown shaders get 2.0.
     */
    private double computeComplexityFactor(ShaderLibrary.ShaderEntry shader) {
        if (shader == null) return 2.0;
        int featureCount = shader.features().size();
        // Each feature adds 0.35, and the named ones below add a bonus on top. For example, [pbr,
        // shadows] gives 0.5 + 0.7 + 1.0 + 0.4 = 2.6.
        double factor = 0.5 + featureCount * 0.35;
        // Bonus for expensive effects
        if (shader.features().contains("pbr")) factor += 1.0;
        if (shader.features().contains("volumetric")) factor += 0.8;
        if (shader.features().contains("ssr")) factor += 0.7;
        if (shader.features().contains("reflections")) factor += 0.5;
        if (shader.features().contains("shadows")) factor += 0.4;
        if (shader.features().contains("ssao")) factor += 0.3;
        if (shader.features().contains("dof")) factor += 0.2;
        if (shader.features().contains("motionblur")) factor += 0.15;
        // The result stays within 0.5 to 6.0. The lower end is an empty feature list.
        return Math.min(6.0, factor);
    }

    private double computeEstimatedFps(ShaderLibrary.ShaderEntry shader) {
        return computeEstimatedFps(shader, null);
    }

    private double computeEstimatedFps(ShaderLibrary.ShaderEntry shader, HardwareInfo hardware) {
        double factor = computeComplexityFactor(shader);
        double baseFps = 144.0;
        if (hardware != null) {
            // Scale base by hardware tier
            if (hardware.isLowEnd()) {
                // Low-end hardware at factor 6.0 gives 30 / 8.4 ≈ 3.6, which rounds to 4 and is
                // raised to the floor of 5.
                baseFps = 30;
            } else if (!hardware.isHighEnd()) {
                baseFps = 60;
            } else {
                // High-end hardware gets 165, above the 144 used when no hardware is given.
                baseFps = 165;
            }
        }
        // Math.round makes every estimate a whole number, and the result is never below 5.
        return Math.max(5, Math.round(baseFps / Math.max(0.3, factor * 1.4)));
    }

    private int computeQualityScore(double complexityFactor, double fps) {
        // Weighted blend of feature richness (60%) and frame rate (40%)
        double qualityByFeatures = Math.min(100, complexityFactor * 16);
        // The FPS part saturates at about 166.7 FPS.
        double qualityByFps = Math.min(100, fps * 0.6);
        // Example: factor 2.6 at 120 FPS gives 41.6*0.6 + 72*0.4 = 53.76, rounded to 54. Since
        // factor is capped at 6.0, the feature part is at most 96 and the score at most 98.
        return (int) Math.round(qualityByFeatures * 0.6 + qualityByFps * 0.4);
    }
}
