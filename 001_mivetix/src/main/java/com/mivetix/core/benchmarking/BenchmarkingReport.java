/*
 * Benchmark totals: runs, regressions, comparisons, runs per scenario and errors.
 */
package com.mivetix.core.benchmarking;

import java.util.Map;

public record BenchmarkingReport(long totalRuns, long totalRegressions, long totalComparisons,
                                 Map<String, Long> runsByScenario, long errorCount) {}
