/*
 * Names a metric; MetricCollector.snapshotAll looks up latest values by metricId.
 */
package com.mivetix.core.monitoring;

import java.util.Map;

public record MetricDescriptor(String metricId, String namespace, Map<String, String> tags) {}
