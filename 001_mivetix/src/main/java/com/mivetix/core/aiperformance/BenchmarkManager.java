/*
 * Times named tasks and keeps a per-name history of records in memory. runBenchmark measures one
 * run and adds a record only when the run succeeds. recordAnalysis adds a zero-duration marker
 * with a timestamp the caller supplies. Both write to the same map that getHistory and allHistory
 * read.
 */
package com.mivetix.core.aiperformance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BenchmarkManager {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkManager.class);

    public record BenchmarkResult(String name, double durationMs, boolean success, String error) {}
    public record BenchmarkRecord(String name, double durationMs, long timestamp, boolean success) {}

    private final Map<String, List<BenchmarkRecord>> history = new ConcurrentHashMap<>();

    /**
     * Only Exception is caught, so an Error thrown by the task propagates. A failed run returns
     * duration 0 with the exception message and adds nothing to history.
     */
    public BenchmarkResult runBenchmark(String name, Runnable benchmark) {
        long start = System.nanoTime();
        try {
            benchmark.run();
        } catch (Exception e) {
            log.error("Benchmark {} failed", name, e);
            return new BenchmarkResult(name, 0, false, e.getMessage());
        }
        long elapsedNs = System.nanoTime() - start;
        // Converts nanoseconds to milliseconds and keeps the fraction; for example, 2,500,000 ns
        // becomes 2.5 ms.
        double elapsedMs = elapsedNs / 1_000_000.0;

        BenchmarkRecord record = new BenchmarkRecord(name, elapsedMs, System.currentTimeMillis(), true);
        history.computeIfAbsent(name, k -> new ArrayList<>()).add(record);

        log.info("Benchmark {} completed in {} ms", name, elapsedMs);
        return new BenchmarkResult(name, elapsedMs, true, null);
    }

    public void recordAnalysis(String name, long timestamp) {
        BenchmarkRecord record = new BenchmarkRecord(name, 0, timestamp, true);
        history.computeIfAbsent(name, k -> new ArrayList<>()).add(record);
    }

    public List<BenchmarkRecord> getHistory(String name) {
        // An unknown name gives an empty list, and the copy does not change when later records are
        // added.
        return List.copyOf(history.getOrDefault(name, List.of()));
    }

    public Map<String, List<BenchmarkRecord>> allHistory() {
        // The copy is shallow: its lists are the same ones that later calls append to.
        return Map.copyOf(history);
    }
}
