package com.mivetix.core.benchmarking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compares results with each scenario's baseline: the first result compared for that scenario.
 */
public class BaselineComparer {

    private final Map<String, BenchmarkResult> baselines = new ConcurrentHashMap<>();

    /**
     * The change of the mean time against the baseline, in percent. More than 10% slower is
     * "regressed", more than 10% faster "improved", anything between "stable".
     */
    public ComparisonResult compare(String scenario, BenchmarkResult latest) {
        BenchmarkResult baseline = baselines.putIfAbsent(scenario, latest);
        if (baseline == null) {
            return new ComparisonResult(scenario, latest.resultId(), 0.0, "baseline_set",
                    "Result " + latest.resultId() + " is the baseline");
        }
        double deltaPercent = baseline.meanMs() > 0
                ? (latest.meanMs() - baseline.meanMs()) * 100.0 / baseline.meanMs() : 0.0;
        String status = deltaPercent > 10.0 ? "regressed" : deltaPercent < -10.0 ? "improved" : "stable";
        return new ComparisonResult(scenario, baseline.resultId(), deltaPercent, status,
                String.format("Mean %.3f ms against baseline %.3f ms", latest.meanMs(), baseline.meanMs()));
    }
}
