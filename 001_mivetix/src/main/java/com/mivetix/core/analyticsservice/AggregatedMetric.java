/*
 * A metric's average and sample count over one named period.
 */
package com.mivetix.core.analyticsservice;

public record AggregatedMetric(String metricName, String period, double average, long count, long timestamp) {}
