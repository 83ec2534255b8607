package com.mivetix.core.monitoring;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns recorded values into timestamped samples and keeps the latest value of each metric.
 */
public class MetricCollector {

    private final Map<String, Double> latest = new ConcurrentHashMap<>();

    public MetricSample collect(String metricId, String namespace, double value, Map<String, String> tags) {
        latest.put(metricId, value);
        return new MetricSample(metricId, namespace, value, tags, Instant.now());
    }

    /**
     * The latest value of each given metric; metrics never collected are left out.
     */
    public Map<String, Double> snapshotAll(Collection<MetricDescriptor> descriptors) {
        Map<String, Double> snapshot = new LinkedHashMap<>();
        for (MetricDescriptor descriptor : descriptors) {
            Double value = latest.get(descriptor.metricId());
            if (value != null) {
                snapshot.put(descriptor.metricId(), value);
            }
        }
        return snapshot;
    }
}
