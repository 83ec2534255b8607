package com.mivetix.core.shader;

import java.util.Map;

/**
 * The shader system's counters at one moment.
 */
public record ShaderReport(long registrations, long activations, long benchmarks, long errors,
                           Map<String, Long> activationsByType) {
}
