/*
 * Times a Runnable over back-to-back runs, reduces the per-run durations to summary statistics and
 * appends each result to a history kept per test name. runAll sends each test through run with 10
 * iterations, and getHistory hands out copies of the stored lists.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Runs performance benchmarks and collects results.
 */
public class BenchmarkSuiteImpl implements BenchmarkSuite {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkSuiteImpl.class);

    private final Map<String, List<BenchmarkResult>> history = new ConcurrentHashMap<>();

    @Override
    public BenchmarkResult run(String testName, Runnable test, int iterations) {
        log.info("Running benchmark: {} ({} iterations)", testName, iterations);

        // iterations must be at least 1: with zero the median lookup below throws, and a negative
        // count fails here.
        double[] samples = new double[iterations];

        for (int i = 0; i < iterations; i++) {
            long start = System.nanoTime();
            test.run();
            long end = System.nanoTime();
            // Nanoseconds to milliseconds, so 2,500,000 ns is stored as 2.5.
            samples[i] = (end - start) / 1_000_000.0;
        }

        // Calculate statistics
        double min = Double.MAX_VALUE, max = Double.MIN_VALUE, sum = 0;
        for (double s : samples) {
            if (s < min) min = s;
            if (s > max) max = s;
            sum += s;
        }
        double avg = sum / iterations;

        double[] sorted = Arrays.stream(samples).sorted().toArray();
        // Upper middle for an even count: with 4 samples this is index 2, the third smallest.
        double median = sorted[iterations / 2];

        double variance = 0;
        for (double s : samples) {
            double diff = s - avg;
            variance += diff * diff;
        }
        // Divides by the count, not count minus one: the population standard deviation.
        double stdDev = Math.sqrt(variance / iterations);
        // Runs per second from the mean in milliseconds: a 2 ms average gives 500.
        double opsPerSec = avg > 0 ? 1000.0 / avg : 0;

        boolean passed = avg < 1000; // generic pass if < 1 second

        BenchmarkResult result = new BenchmarkResult(testName, Category.CPU, min, max, avg, median, stdDev, opsPerSec, iterations, System.currentTimeMillis(), passed);

        // Repeated runs of one name accumulate in the same list, which is synchronized so
        // concurrent runs can append together.
        history.computeIfAbsent(testName, k -> Collections.synchronizedList(new ArrayList<>())).add(result);
        log.info("Benchmark {}: avg={}ms, ops={}/s", testName, String.format("%.3f", avg), String.format("%.1f", opsPerSec));
        return result;
    }

    @Override
    public List<BenchmarkResult> runAll(List<BenchmarkTest> tests) {
        return tests.stream()
            .map(t -> run(t.name(), t.test(), 10))
            .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public Map<String, List<BenchmarkResult>> getHistory() {
        return history.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue())));
    }
}
