/*
 * Drives benchmarking: it runs scenarios through BenchmarkExecutor with a fixed configuration,
 * appends every result to an in-memory history per scenario, and answers history, baseline and
 * regression queries from that history. A workload must be registered through registerScenario
 * before runBenchmark is called for it. runBenchmark counts the run in BenchmarkDiagnostics,
 * executes it and then appends the result. The regression check uses ResultsAnalyzer on the two
 * newest appended results.
 */
package com.mivetix.core.benchmarking;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central manager for benchmarking with history tracking.
 */
public class BenchmarkingManager {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkingManager.class);

    private final BenchmarkExecutor executor;
    private final ResultsAnalyzer analyzer;
    private final BaselineComparer comparer;
    private final BenchmarkDiagnostics diagnostics;

    /**
     * Results per scenario in append order; copy-on-write lists let queries iterate while new runs
     * are being appended.
     */
    private final ConcurrentHashMap<String, List<BenchmarkResult>> history = new ConcurrentHashMap<>();

    public BenchmarkingManager(BenchmarkExecutor executor, ResultsAnalyzer analyzer,
                               BaselineComparer comparer, BenchmarkDiagnostics diagnostics) {
        this.executor = executor;
        this.analyzer = analyzer;
        this.comparer = comparer;
        this.diagnostics = diagnostics;
    }

    /**
     * Sets the work that one iteration of the scenario runs.
     */
    public void registerScenario(String scenario, Runnable workload) {
        executor.registerScenario(scenario, workload);
    }

    /**
     * Runs a benchmark for the given scenario and records the result.
     */
    public BenchmarkResult runBenchmark(String scenario, String platform, String buildVersion) {
        // The run is counted before it executes, so a run that throws, or an unregistered
        // scenario, is counted but never reaches the history.
        diagnostics.recordBenchmarkRun(scenario);
        // Fixed config: 10 measured iterations and 2 warmups; the platform and version parameters
        // end up in the result, and Map.of throws NullPointerException if either is null.
        BenchmarkConfig config = new BenchmarkConfig(scenario, 10, 2, 30000,
                new HashMap<>(Map.of("platform", platform, "version", buildVersion)));
        BenchmarkResult result = executor.execute(scenario, config);
        history.computeIfAbsent(scenario, k -> new CopyOnWriteArrayList<>()).add(result);
        log.info("Benchmark {} completed on {}", scenario, platform);
        return result;
    }

    /**
     * Gets historical benchmark results for a scenario.
     */
    public List<BenchmarkResult> getResults(String scenario, int limit) {
        List<BenchmarkResult> results = history.get(scenario);
        if (results == null) {
            return List.of();
        }
        // Newest completedAt first, cut to limit entries; a limit of 0 gives an empty list and a
        // negative limit makes Stream.limit throw IllegalArgumentException.
        return results.stream()
                .sorted(Comparator.comparingLong(BenchmarkResult::completedAt).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * Compares a scenario against a baseline.
     */
    public ComparisonResult compareBaseline(String scenario, String baselineId) {
        List<BenchmarkResult> results = history.get(scenario);
        if (results == null || results.isEmpty()) {
            return new ComparisonResult(scenario, baselineId, 0.0, "no_data", "No results for scenario");
        }
        // The latest is the last result appended, which can be the baseline itself.
        BenchmarkResult latest = results.get(results.size() - 1);
        BenchmarkResult baseline = results.stream()
                .filter(r -> r.resultId().equals(baselineId)).findFirst().orElse(null);
        if (baseline == null) {
            return new ComparisonResult(scenario, baselineId, 0.0, "no_data", "No result " + baselineId);
        }
        // A new comparer is used on each call and is given the baseline first and then the latest
        // result; the outcome of the second call is returned.
        BaselineComparer against = new BaselineComparer();
        against.compare(scenario, baseline);
        return against.compare(scenario, latest);
    }

    /**
     * Gets the current regression status for a scenario.
     */
    public RegressionResult getRegressionStatus(String scenario) {
        List<BenchmarkResult> results = history.get(scenario);
        // With fewer than two results there is nothing to compare, so a "none" result is returned.
        if (results == null || results.size() < 2) {
            return new RegressionResult(scenario, 0.0, 0.0, 0.0, "none", false);
        }
        // Only the two newest results are analysed, and if several regressions come back, the last
        // one in the list is returned.
        List<RegressionResult> regressions = analyzer.detectRegressions(
                results.subList(results.size() - 2, results.size()));
        return regressions.isEmpty() ?
                new RegressionResult(scenario, 0.0, 0.0, 0.0, "none", false)
                : regressions.get(regressions.size() - 1);
    }

    /**
     * Gets full benchmark history for a scenario.
     */
    public List<BenchmarkResult> getHistory(String scenario) {
        // Returns the stored list itself rather than a copy, so results appended by later runs
        // show up in it.
        return history.getOrDefault(scenario, List.of());
    }
}
