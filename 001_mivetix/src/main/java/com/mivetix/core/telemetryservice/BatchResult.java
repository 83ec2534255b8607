/*
 * Outcome of a telemetry batch: processed and failed counts, size and duration.
 */
package com.mivetix.core.telemetryservice;

public record BatchResult(int processed, int failed, long sizeBytes, long durationMs) {}
