/*
 * Health snapshot of the telemetry service: status, uptime, throughput and warnings.
 */
package com.mivetix.core.telemetryservice;

import java.util.List;

public record TelemetryHealth(String status, long uptimeMs, long eventsProcessed, double eventsPerSecond,
                              List<String> warnings) {}
