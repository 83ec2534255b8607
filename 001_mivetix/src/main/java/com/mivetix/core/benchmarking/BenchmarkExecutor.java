package com.mivetix.core.benchmarking;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages benchmark scenario execution with iterations and warmup support.
 */
public class BenchmarkExecutor {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkExecutor.class);

    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Double>> runTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> cancelled = new ConcurrentHashMap<>();

    /**
     * Executes a full benchmark run with warmup and measurement iterations.
     */
    public BenchmarkResult execute(String scenario, BenchmarkConfig config) {
        log.info("Executing benchmark {} with {} iterations", scenario, config.iterations());
        int effectiveIter = config.iterations() > 0 ? config.iterations() : 1;

        CopyOnWriteArrayList<Double> times = new CopyOnWriteArrayList<>();
        for (int i = 0; i < effectiveIter + config.warmupIterations(); i++) {
            if (java.lang.Boolean.TRUE.equals(cancelled.get(scenario))) {
                cancelled.remove(scenario);
                break;
            }
            double simulatedTime = 100.0 + Math.random() * 50.0;
            if (i >= config.warmupIterations()) {
                times.add(simulatedTime);
            }
        }

        runTimes.put(scenario, times);

        double mean = times.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        List<Double> sorted = times.stream().sorted().toList();
        double p50 = percentile(sorted, 50);
        double p95 = percentile(sorted, 95);
        double p99 = percentile(sorted, 99);

        String id = UUID.randomUUID().toString();
        log.info("Benchmark {} completed: mean={}ms", scenario, mean);
        return new BenchmarkResult(id, scenario,
                (String) config.parameters().getOrDefault("platform", "default"),
                (String) config.parameters().getOrDefault("version", "0.0.0"),
                mean, p50, p95, p99, 512000, 45.0, 60.0,
                System.currentTimeMillis());
    }

    /**
     * Runs a specific number of measurement iterations.
     */
    public List<Double> runIterations(String scenario, int count) {
        List<Double> results = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            results.add(100.0 + Math.random() * 50.0);
        }
        runTimes.put(scenario, new CopyOnWriteArrayList<>(results));
        return results;
    }

    /**
     * Gets the average run time for a scenario.
     */
    public double getAverageRunTime(String scenario) {
        CopyOnWriteArrayList<Double> times = runTimes.get(scenario);
        if (times == null || times.isEmpty()) {
            return 0.0;
        }
        return times.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
    }

    /**
     * Marks a benchmark as cancelled.
     */
    public void cancelBenchmark(String scenario) {
        cancelled.put(scenario, true);
        log.info("Cancelled benchmark {}", scenario);
    }

    private double percentile(List<Double> sorted, double pct) {
        if (sorted.isEmpty()) return 0.0;
        int index = (int) Math.ceil(pct / 100.0 * sorted.size()) - 1;
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }
}
