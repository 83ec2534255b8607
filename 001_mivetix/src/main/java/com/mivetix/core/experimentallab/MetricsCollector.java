/*
 * Keeps benchmark runs per experiment in append-only lists, plus a separate crash count per
 * experiment. Runs come back as copies, as the last one recorded, or as a synthetic run of
 * averages built on each call.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricsCollector {

    private static final Logger log = LoggerFactory.getLogger(MetricsCollector.class);
    private final Map<String, List<BenchmarkRun>> benchmarks = new ConcurrentHashMap<>();
    /**
     * Crash totals; an id has no entry until its first crash.
     */
    private final Map<String, Long> crashes = new ConcurrentHashMap<>();

    public BenchmarkRun recordBenchmark(String experimentId, double fps, double cpu, double gpu, double ram) {
        var id = UUID.randomUUID().toString();
        var run = new BenchmarkRun(id, experimentId, fps, cpu, gpu, ram, Instant.now());
        benchmarks.computeIfAbsent(experimentId, k -> new CopyOnWriteArrayList<>()).add(run);
        // Only fps and cpu reach the debug log.
        log.debug("Benchmark recorded for {}: {}/{}", experimentId, fps, cpu);
        return run;
    }

    public List<BenchmarkRun> getBenchmarks(String experimentId) {
        return List.copyOf(benchmarks.getOrDefault(experimentId, List.of()));
    }

    public BenchmarkRun getAverageBenchmarks(String experimentId) {
        List<BenchmarkRun> runs = benchmarks.get(experimentId);
        // Returns null, not a run of zeros, when nothing was recorded.
        if (runs == null || runs.isEmpty()) return null;
        var avgFps = runs.stream().mapToDouble(BenchmarkRun::fps).average().orElse(0.0);
        var avgCpu = runs.stream().mapToDouble(BenchmarkRun::cpu).average().orElse(0.0);
        var avgGpu = runs.stream().mapToDouble(BenchmarkRun::gpu).average().orElse(0.0);
        var avgRam = runs.stream().mapToDouble(BenchmarkRun::ram).average().orElse(0.0);
        // Each metric is averaged on its own, so fps values of 30 and 60 give 45. The result gets
        // the id "avg" and the current time, and it is not stored.
        return new BenchmarkRun("avg", experimentId, avgFps, avgCpu, avgGpu, avgRam, Instant.now());
    }

    public void recordCrash(String experimentId) {
        // merge stores 1 on the first crash and adds 1 after that, atomically per key.
        crashes.merge(experimentId, 1L, Long::sum);
        log.warn("Crash recorded for experiment: {}", experimentId);
    }

    public long getCrashes(String experimentId) {
        return crashes.getOrDefault(experimentId, 0L);
    }

    public BenchmarkRun getLatestMetrics(String experimentId) {
        var runs = benchmarks.get(experimentId);
        if (runs == null || runs.isEmpty()) return null;
        // The list keeps insertion order, so the last element is the most recently appended run.
        return runs.get(runs.size() - 1);
    }
}
