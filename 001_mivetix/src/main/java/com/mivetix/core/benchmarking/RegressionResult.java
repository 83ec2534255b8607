/*
 * A regression between two mean times, with its percent change and severity.
 */
package com.mivetix.core.benchmarking;

public record RegressionResult(String scenario, double baselineMeanMs, double currentMeanMs, double deltaPercent,
                               String severity, boolean regressed) {}
