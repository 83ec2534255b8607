package com.mivetix.core.analyticsservice;

import java.util.Map;

/**
 * One event as a client sends it; enrichers add to its properties.
 */
public record AnalyticsEvent(String eventId, String userId, String eventType, long timestamp, String schemaVersion,
                             Map<String, String> properties) {}
