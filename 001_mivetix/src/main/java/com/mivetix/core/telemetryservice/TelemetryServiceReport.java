/*
 * Telemetry counts for emitted, dropped and batched events, with error count, success rate and
 * messages.
 */
package com.mivetix.core.telemetryservice;

import java.util.List;

public record TelemetryServiceReport(long emitted, long dropped, long batches, int errorCount, double successRate,
                                     List<String> errors) {}
