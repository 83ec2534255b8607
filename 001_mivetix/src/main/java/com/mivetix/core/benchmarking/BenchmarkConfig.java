/*
 * A benchmark run setup: scenario, iterations, warm-up count, timeout and free-form parameters.
 */
package com.mivetix.core.benchmarking;

import java.util.Map;

public record BenchmarkConfig(String scenario, int iterations, int warmupIterations, long timeoutMs,
                              Map<String, Object> parameters) {}
