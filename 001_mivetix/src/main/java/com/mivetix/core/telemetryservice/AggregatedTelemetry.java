/*
 * A metric averaged over a period, with its sample count and timestamp.
 */
package com.mivetix.core.telemetryservice;

public record AggregatedTelemetry(String metricName, String period, double average, long count, long timestamp) {}
