package com.mivetix.core.aiperformance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the component that limits performance and keeps the settings of applied optimizations.
 */
public class OptimizationEngine {

    /**
     * The component at the limit ("cpu", "gpu", "memory", or "none") and its usage in percent.
     */
    public record BottleneckResult(String component, double usagePercent, Map<String, Double> metrics) {}

    private final HardwareAnalyzer hardwareAnalyzer;
    private final Map<String, Double> appliedSettings = new ConcurrentHashMap<>();

    public OptimizationEngine(HardwareAnalyzer hardwareAnalyzer) {
        this.hardwareAnalyzer = hardwareAnalyzer;
    }

    /**
     * Reads "cpuUsage", "gpuUsage" and "memoryUsage" in percent; memory falls back to this JVM's
     * real heap use when the metric is missing. The highest usage at 85% or more is the
     * bottleneck, "cpu" winning ties, then "gpu".
     */
    public BottleneckResult detectBottlenecks(Map<String, Double> metrics) {
        HardwareAnalyzer.HardwareProfile hardware = hardwareAnalyzer.analyze();
        Map<String, Double> usage = new LinkedHashMap<>();
        usage.put("cpu", metrics.getOrDefault("cpuUsage", 0.0));
        usage.put("gpu", metrics.getOrDefault("gpuUsage", 0.0));
        usage.put("memory", metrics.getOrDefault("memoryUsage",
                hardware.usedHeapBytes() * 100.0 / Math.max(1, hardware.maxHeapBytes())));
        String component = "none";
        double highest = 0.0;
        for (Map.Entry<String, Double> entry : usage.entrySet()) {
            if (entry.getValue() >= 85.0 && entry.getValue() > highest) {
                component = entry.getKey();
                highest = entry.getValue();
            }
        }
        return new BottleneckResult(component, highest, Map.copyOf(metrics));
    }

    /**
     * Takes the recommended setting value; a later value for the same setting replaces it.
     */
    public void apply(RecommendationManager.Recommendation recommendation) {
        appliedSettings.put(recommendation.setting(), recommendation.value());
    }

    public Map<String, Double> appliedSettings() {
        return Map.copyOf(appliedSettings);
    }
}
