/*
 * One benchmark run's outcome: identity, platform and build, mean and percentile times, memory,
 * CPU and throughput.
 */
package com.mivetix.core.benchmarking;

public record BenchmarkResult(String resultId, String scenario, String platform, String buildVersion,
                              double meanMs, double p50Ms, double p95Ms, double p99Ms, long memoryBytes,
                              double cpuPercent, double runsPerSecond, long completedAt) {}
