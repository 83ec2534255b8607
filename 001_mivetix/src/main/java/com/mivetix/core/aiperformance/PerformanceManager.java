/*
 * Keeps a live table of named metric values and wires six collaborators together. Callers push
 * values through updateMetric. analyze then takes a profile sample, detects bottlenecks over the
 * metrics, generates recommendations, and records the run in the benchmark history and
 * diagnostics, in that fixed order. The constructor supplies the collaborators and the accessors
 * return them unchanged, so other code reaches the same instances this class uses.
 */
package com.mivetix.core.aiperformance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceManager {

    private static final Logger log = LoggerFactory.getLogger(PerformanceManager.class);

    private final OptimizationEngine optimizationEngine;
    private final BenchmarkManager benchmarkManager;
    private final RecommendationManager recommendationManager;
    private final PerformanceDiagnostics diagnostics;
    private final ProfilerManager profilerManager;
    private final HardwareAnalyzer hardwareAnalyzer;
    /**
     * Maps each metric name to its latest value; an update replaces the previous value for that
     * name.
     */
    private final Map<String, Double> currentMetrics = new ConcurrentHashMap<>();

    public PerformanceManager(OptimizationEngine optimizationEngine,
                              BenchmarkManager benchmarkManager,
                              RecommendationManager recommendationManager,
                              PerformanceDiagnostics diagnostics,
                              ProfilerManager profilerManager,
                              HardwareAnalyzer hardwareAnalyzer) {
        this.optimizationEngine = optimizationEngine;
        this.benchmarkManager = benchmarkManager;
        this.recommendationManager = recommendationManager;
        this.diagnostics = diagnostics;
        this.profilerManager = profilerManager;
        this.hardwareAnalyzer = hardwareAnalyzer;
    }

    public void updateMetric(String name, double value) {
        currentMetrics.put(name, value);
        log.debug("Metric updated: {} = {}", name, value);
    }

    public double getMetric(String name) {
        // A name that was never set reads as 0.0, which a caller cannot tell apart from a stored
        // zero.
        return currentMetrics.getOrDefault(name, 0.0);
    }

    public Map<String, Double> allMetrics() {
        return Map.copyOf(currentMetrics);
    }

    /**
     * Order: take a profile sample, detect bottlenecks from the metrics, build recommendations
     * from that result, then record the analysis. Only the number of recommendations is logged,
     * and the recommendations are returned.
     */
    public List<RecommendationManager.Recommendation> analyze() {
        log.info("Starting performance analysis");
        // The returned sample is not used here; the call is made for its effect on the profiler's
        // stored samples.
        profilerManager.profile();
        OptimizationEngine.BottleneckResult bottleneck =
                optimizationEngine.detectBottlenecks(currentMetrics);
        List<RecommendationManager.Recommendation> recommendations =
                recommendationManager.generate(bottleneck);
        // Writes a zero-duration record under the fixed name performance_analysis, so each analyze
        // call adds one entry to that name's history.
        benchmarkManager.recordAnalysis("performance_analysis", System.currentTimeMillis());
        diagnostics.recordAnalysis(recommendations.size());
        log.info("Analysis complete: {} recommendations", recommendations.size());
        return recommendations;
    }

    public OptimizationEngine optimizationEngine() { return optimizationEngine; }
    public BenchmarkManager benchmarkManager() { return benchmarkManager; }
    public RecommendationManager recommendationManager() { return recommendationManager; }
    public PerformanceDiagnostics diagnostics() { return diagnostics; }
    public ProfilerManager profilerManager() { return profilerManager; }
    public HardwareAnalyzer hardwareAnalyzer() { return hardwareAnalyzer; }
}
