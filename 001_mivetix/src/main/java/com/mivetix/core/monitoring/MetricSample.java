/*
 * One value of a metric at a timestamp, as MetricCollector.collect creates it.
 */
package com.mivetix.core.monitoring;

import java.time.Instant;
import java.util.Map;

public record MetricSample(String metricId, String namespace, double value, Map<String, String> tags,
                           Instant timestamp) {}
