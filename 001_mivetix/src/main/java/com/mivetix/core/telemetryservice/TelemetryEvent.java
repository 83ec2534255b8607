package com.mivetix.core.telemetryservice;

import java.io.Serializable;

/**
 * One measurement from a client session. Serializable so batches can be packed for transmission.
 */
public record TelemetryEvent(String eventId, String sessionId, String deviceId, String component, String metricName,
                             double metricValue, String unit, String severity, String platform, String buildVersion,
                             String correlationId) implements Serializable {}
