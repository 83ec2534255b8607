package com.mivetix.core.telemetry;

import java.time.Instant;
import java.util.Map;

/**
 * One recorded event with its payload and the time it was made.
 */
public record TelemetryEvent(MetricCategory category, String name, Map<String, Object> data, Instant timestamp) {

    public TelemetryEvent(MetricCategory category, String name, Map<String, Object> data) {
        this(category, name, data != null ? Map.copyOf(data) : Map.of(), Instant.now());
    }
}
