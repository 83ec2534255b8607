/*
 * Keeps running totals of benchmark runs, regressions, comparisons and errors in atomic counters,
 * and bundles them into a BenchmarkingReport on demand. Each recorded run adds one to both the
 * overall total and its scenario's own counter, so the per-scenario counts add up to totalRuns
 * once concurrent recording has finished.
 */
package com.mivetix.core.benchmarking;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Benchmarking diagnostics for tracking and reporting benchmark activity.
 */
public class BenchmarkDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkDiagnostics.class);

    private final AtomicLong totalRuns = new AtomicLong();
    private final AtomicLong totalRegressions = new AtomicLong();
    private final AtomicLong totalComparisons = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    /**
     * computeIfAbsent creates a scenario's counter atomically, so two threads recording the first
     * run of a new scenario both land on the same counter and neither increment is lost.
     */
    private final ConcurrentHashMap<String, AtomicLong> runsByScenario = new ConcurrentHashMap<>();

    public void recordBenchmarkRun(String scenario) {
        totalRuns.incrementAndGet();
        runsByScenario.computeIfAbsent(scenario, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordRegression(String scenario) {
        totalRegressions.incrementAndGet();
    }

    public void recordComparison() {
        totalComparisons.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalRuns() { return totalRuns.get(); }
    public long totalRegressions() { return totalRegressions.get(); }
    public long totalComparisons() { return totalComparisons.get(); }

    public Map<String, Long> runsByScenario() {
        ConcurrentHashMap<String, Long> result = new ConcurrentHashMap<>();
        // Copies each counter's current value into a new map; the values are read one at a time,
        // so during concurrent recording they need not match a totalRuns read at another moment.
        runsByScenario.forEach((k, v) -> result.put(k, v.get()));
        return result;
    }

    public long errorCount() { return errorCount.get(); }

    /**
     * Each counter is read separately, so the report is not an atomic snapshot while other threads
     * are still recording.
     */
    public BenchmarkingReport generateReport() {
        return new BenchmarkingReport(totalRuns(), totalRegressions(),
                totalComparisons(), runsByScenario(), errorCount());
    }
}
