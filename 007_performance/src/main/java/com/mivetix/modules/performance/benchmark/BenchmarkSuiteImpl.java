/*
 * Times a Runnable over repeated samples and keeps every result under its test name. Each run
 * makes three warmup calls, then takes the requested number of timed samples. Every sample goes
 * through measureSingle, which forces a GC and a short pause before timing. The sorted times in
 * milliseconds give min, max, mean, median, population standard deviation and operations per
 * second. Results are appended to a concurrent map of synchronized lists, which the history, clear
 * and lookup methods read or reset.
 */
package com.mivetix.modules.performance.benchmark;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BenchmarkSuiteImpl implements BenchmarkSuite {

    private static final int WARMUP_ITERATIONS = 3;
    /**
     * Keyed by test name. computeIfAbsent creates each list only once, and the lists are
     * synchronized so that concurrent runs under the same name append under the list's lock.
     */
    private final Map<String, List<BenchmarkResult>> history = new ConcurrentHashMap<>();

    @Override
    public BenchmarkResult run(String testName, Runnable test, int iterations) {
        // Same as the four-argument run with Category.CPU.
        return run(testName, Category.CPU, test, iterations);
    }

    public BenchmarkResult run(String testName, Category category, Runnable test, int iterations) {
        double[] warmupTimes = new double[WARMUP_ITERATIONS];
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            warmupTimes[i] = measureSingle(test);
        }

        // A zero or negative count becomes one sample, so times[0] and the divisions below always
        // have at least one element.
        int effectiveIterations = Math.max(1, iterations);
        double[] times = new double[effectiveIterations];
        for (int i = 0; i < effectiveIterations; i++) {
            times[i] = measureSingle(test);
        }

        // Sorting puts min and max at the ends and lets the median be read by index.
        Arrays.sort(times);

        double min = times[0];
        double max = times[effectiveIterations - 1];
        double sum = 0;
        for (double t : times) sum += t;
        double avg = sum / effectiveIterations;
        // With sorted samples of 1, 2, 3 and 4 ms the median is (2 + 3) / 2 = 2.5. With five
        // samples it is the third one.
        double median = effectiveIterations % 2 == 0
            ? (times[effectiveIterations / 2 - 1] + times[effectiveIterations / 2]) / 2
            : times[effectiveIterations / 2];

        double variance = 0;
        for (double t : times) {
            variance += (t - avg) * (t - avg);
        }
        // Divides by n, not n - 1, which gives the population variance.
        variance /= effectiveIterations;
        double stdDev = Math.sqrt(variance);

        // avg is in milliseconds, so this reduces to 1000 / avg: an average of 2 ms gives 500
        // operations per second. An average of 0 yields 0 rather than infinity.
        double opsPerSec = avg > 0 ? (1_000_000_000.0 / (avg * 1_000_000)) : 0;

        // A run passes when its mean sample is under one second.
        boolean passed = avg < 1000.0;

        BenchmarkResult result = new BenchmarkResult(
            testName, category,
            min, max, avg, median, stdDev,
            opsPerSec, effectiveIterations,
            System.currentTimeMillis(), passed
        );

        history.computeIfAbsent(testName, k -> Collections.synchronizedList(new ArrayList<>()))
            .add(result);

        return result;
    }

    public List<BenchmarkResult> runAll(List<BenchmarkTest> tests) {
        List<BenchmarkResult> results = new ArrayList<>();
        for (BenchmarkTest test : tests) {
            // Every test gets 10 timed samples plus the warmups.
            results.add(run(test.name(), test.category(), test.test(), 10));
        }
        return results;
    }

    public Map<String, List<BenchmarkResult>> getHistory() {
        // Copies the map but not the lists, so callers share the live per-name lists.
        return new LinkedHashMap<>(history);
    }

    private double measureSingle(Runnable test) {
        System.gc();
        // Each sample first waits for a GC and a 5 ms pause, which are not timed. If interrupted,
        // the flag is restored, the pause is cut short and the test is still timed.
        try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        long start = System.nanoTime();
        test.run();
        long end = System.nanoTime();
        // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns becomes 2.5.
        return (end - start) / 1_000_000.0;
    }

    public void clearHistory(String testName) {
        List<BenchmarkResult> results = history.get(testName);
        // Empties the list but keeps the key, so getResultsFor then returns an empty copy.
        if (results != null) results.clear();
    }

    public void clearAllHistory() {
        history.clear();
    }

    public List<BenchmarkResult> getResultsFor(String testName) {
        List<BenchmarkResult> results = history.get(testName);
        if (results == null) return List.of();
        // A snapshot: later runs do not appear in it.
        return new ArrayList<>(results);
    }
}
