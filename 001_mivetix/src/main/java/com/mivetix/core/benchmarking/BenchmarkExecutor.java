/*
 * Times registered workloads: registerScenario stores a Runnable per scenario name, and execute or
 * runIterations run it repeatedly, timing each call with System.nanoTime and storing the times as
 * that scenario's latest set, which getAverageRunTime reads. execute also skips warmup iterations,
 * measures thread CPU time and heap growth over the whole run, and turns the times into mean,
 * percentiles and throughput in a BenchmarkResult. cancelBenchmark sets a flag that a running
 * execute checks before each iteration. A scenario must be registered before it is run, or both
 * run methods throw IllegalArgumentException.
 */
package com.mivetix.core.benchmarking;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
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

    /**
     * Latest measured times per scenario; each execute or runIterations call replaces the whole
     * list rather than appending to it.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Double>> runTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> cancelled = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Runnable> workloads = new ConcurrentHashMap<>();

    /**
     * Sets the work that one iteration of the scenario runs; a later call replaces it.
     */
    public void registerScenario(String scenario, Runnable workload) {
        workloads.put(scenario, workload);
    }

    /**
     * Executes a full benchmark run with warmup and measurement iterations.
     */
    public BenchmarkResult execute(String scenario, BenchmarkConfig config) {
        log.info("Executing benchmark {} with {} iterations", scenario, config.iterations());
        // A zero or negative iteration count still gives one measured iteration: with iterations 0
        // and warmup 2 the loop runs 3 times and keeps only the last time.
        int effectiveIter = config.iterations() > 0 ? config.iterations() : 1;
        Runnable workload = workload(scenario);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        Runtime runtime = Runtime.getRuntime();
        long usedBefore = runtime.totalMemory() - runtime.freeMemory();
        // The baselines are taken before the warmups, so the CPU share and heap growth include
        // warmup iterations too.
        long cpuBefore = threads.getCurrentThreadCpuTime();
        long wallBefore = System.nanoTime();

        CopyOnWriteArrayList<Double> times = new CopyOnWriteArrayList<>();
        // Clearing the flag here means a cancel issued before execute starts has no effect; only a
        // cancel that arrives during the loop stops it.
        cancelled.remove(scenario);
        // Indexes below warmupIterations are warmups and are discarded: with warmup 2 and
        // iterations 10, i runs 0..11 and the times for i = 2..11 give 10 samples.
        for (int i = 0; i < effectiveIter + config.warmupIterations(); i++) {
            // A cancel stops the loop and clears the flag; the times gathered so far still produce
            // a result, and a cancel during warmup leaves no times, so mean, percentiles and
            // throughput all come out 0.
            if (Boolean.TRUE.equals(cancelled.get(scenario))) {
                cancelled.remove(scenario);
                break;
            }
            double measuredTime = timeOnce(workload);
            if (i >= config.warmupIterations()) {
                times.add(measuredTime);
            }
        }
        // The share of the run's wall time that this thread spent on a CPU, and the heap growth
        // over the run (0 when a collection shrank it).
        double cpuPercent = (threads.getCurrentThreadCpuTime() - cpuBefore) * 100.0
                / Math.max(1, System.nanoTime() - wallBefore);
        long memoryBytes = Math.max(0, runtime.totalMemory() - runtime.freeMemory() - usedBefore);

        // The times are stored even when the run was cancelled early.
        runTimes.put(scenario, times);

        double mean = times.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        List<Double> sorted = times.stream().sorted().toList();
        double p50 = percentile(sorted, 50);
        double p95 = percentile(sorted, 95);
        double p99 = percentile(sorted, 99);

        String id = UUID.randomUUID().toString();
        log.info("Benchmark {} completed: mean={}ms", scenario, mean);
        // Platform and version come from the config parameters, cast to String, with defaults when
        // absent; throughput is runs per second from the mean in milliseconds, so a 4 ms mean
        // gives 250.
        return new BenchmarkResult(id, scenario,
                (String) config.parameters().getOrDefault("platform", "default"),
                (String) config.parameters().getOrDefault("version", "0.0.0"),
                mean, p50, p95, p99, memoryBytes, cpuPercent, mean > 0 ? 1000.0 / mean : 0.0,
                System.currentTimeMillis());
    }

    /**
     * Runs a specific number of measurement iterations.
     */
    public List<Double> runIterations(String scenario, int count) {
        // No warmup and no cancellation check here; a count of 0 or less returns an empty list and
        // still replaces the stored times, so the average becomes 0.
        Runnable workload = workload(scenario);
        List<Double> results = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            results.add(timeOnce(workload));
        }
        runTimes.put(scenario, new CopyOnWriteArrayList<>(results));
        return results;
    }

    /**
     * Gets the average run time for a scenario.
     */
    public double getAverageRunTime(String scenario) {
        // Unknown scenarios and empty time lists both give 0.0.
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

    private Runnable workload(String scenario) {
        Runnable workload = workloads.get(scenario);
        if (workload == null) {
            throw new IllegalArgumentException("No workload registered for benchmark " + scenario);
        }
        return workload;
    }

    /**
     * Runs the workload once and returns its wall time in milliseconds.
     */
    private static double timeOnce(Runnable workload) {
        // An exception thrown by the workload propagates out of the run method, so that run's
        // times are never stored.
        long start = System.nanoTime();
        workload.run();
        return (System.nanoTime() - start) / 1_000_000.0;
    }

    private double percentile(List<Double> sorted, double pct) {
        if (sorted.isEmpty()) return 0.0;
        // Nearest-rank percentile on the ascending list: with 10 samples, p95 gives ceil(9.5) - 1
        // = 9, the largest value, and p50 gives ceil(5) - 1 = 4, the fifth smallest; the clamp
        // keeps the index in range.
        int index = (int) Math.ceil(pct / 100.0 * sorted.size()) - 1;
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }
}
