package com.mivetix.core.experimentallab;

import java.time.Instant;

/**
 * One benchmark run of an experiment: frames per second and CPU, GPU and RAM use.
 */
public record BenchmarkRun(String id, String experimentId, double fps, double cpu, double gpu, double ram,
                           Instant recordedAt) {}
