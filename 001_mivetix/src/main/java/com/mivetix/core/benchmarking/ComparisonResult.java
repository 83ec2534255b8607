/*
 * A result compared with a baseline: baseline id, percent change, status and message.
 */
package com.mivetix.core.benchmarking;

public record ComparisonResult(String scenario, String baselineId, double deltaPercent, String status,
                               String message) {}
