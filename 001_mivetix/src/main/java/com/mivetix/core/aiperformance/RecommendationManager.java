package com.mivetix.core.aiperformance;

import java.util.List;

/**
 * Turns a bottleneck into setting changes sized to this machine's hardware.
 */
public class RecommendationManager {

    public record Recommendation(String component, String setting, double value, String reason) {}

    private final HardwareAnalyzer hardwareAnalyzer;

    public RecommendationManager(HardwareAnalyzer hardwareAnalyzer) {
        this.hardwareAnalyzer = hardwareAnalyzer;
    }

    /**
     * cpu: one worker thread fewer than the cores (at least 1). gpu: render distance 2 chunks
     * lower (at least 2; from the "renderDistance" metric, else 12). memory: a heap of half the
     * physical memory, or twice the current maximum where the physical size is unknown. No
     * bottleneck gives no recommendation.
     */
    public List<Recommendation> generate(OptimizationEngine.BottleneckResult bottleneck) {
        HardwareAnalyzer.HardwareProfile hardware = hardwareAnalyzer.analyze();
        String reason = bottleneck.component() + " usage at " + bottleneck.usagePercent() + "%";
        return switch (bottleneck.component()) {
            case "cpu" -> List.of(new Recommendation("cpu", "workerThreads",
                    Math.max(1, hardware.cpuCores() - 1), reason));
            case "gpu" -> List.of(new Recommendation("gpu", "renderDistance",
                    Math.max(2, bottleneck.metrics().getOrDefault("renderDistance", 12.0) - 2), reason));
            case "memory" -> List.of(new Recommendation("memory", "maxHeapMb",
                    (hardware.totalMemoryBytes() > 0 ? hardware.totalMemoryBytes() / 2
                            : hardware.maxHeapBytes() * 2) / (1024 * 1024), reason));
            default -> List.of();
        };
    }
}
