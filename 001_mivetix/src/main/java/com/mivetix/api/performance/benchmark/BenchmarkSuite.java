package com.mivetix.api.performance.benchmark;

import java.util.List;
import java.util.Map;

/**
 * Times named tests and keeps their results per test name.
 */
public interface BenchmarkSuite {

    /** Runs test the given number of times and returns the timing statistics. */
    BenchmarkResult run(String testName, Runnable test, int iterations);

    List<BenchmarkResult> runAll(List<BenchmarkTest> tests);

    /** Every result so far, by test name, in run order. */
    Map<String, List<BenchmarkResult>> getHistory();

    /** What a benchmark mainly stresses. */
    enum Category { CPU, MEMORY, GPU, CHUNKS, NETWORK, RENDER }

    record BenchmarkTest(String name, Category category, Runnable test) {}

    /** Timings are in milliseconds. */
    record BenchmarkResult(String name, Category category, double minMs, double maxMs, double avgMs,
                           double medianMs, double stdDevMs, double opsPerSec, int iterations,
                           long timestamp, boolean passed) {}
}
