package com.mivetix.core.telemetry;

/**
 * The kinds of telemetry event; each can be switched off on its own in TelemetryConfig.
 */
public enum MetricCategory { PERFORMANCE, USAGE, ERROR }
