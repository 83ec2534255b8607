/*
 * Keeps every recorded sample per metric name and derives windowed averages, the latest value and
 * recent-sample lists from them. recordValue appends to the per-name list and overwrites the
 * per-name current value, while aggregate and getHistory read the list. Samples are never removed.
 */
package com.mivetix.core.telemetryservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Aggregation engine that summarizes telemetry over time periods.
 */
public class AggregationEngine {

    private static final Logger log = LoggerFactory.getLogger(AggregationEngine.class);
    /**
     * Samples are kept in the order they were recorded, keyed by metric name, and getHistory
     * relies on this order to return the newest entries.
     */
    private final ConcurrentMap<String, CopyOnWriteArrayList<MetricSample>> metrics = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, AtomicLong> currentValues = new ConcurrentHashMap<>();

    /**
     * Aggregate a metric over a time period.
     */
    public AggregatedTelemetry aggregate(String metricName, String period) {
        CopyOnWriteArrayList<MetricSample> samples = metrics.get(metricName);
        if (samples == null || samples.isEmpty()) {
            return new AggregatedTelemetry(metricName, period, 0, 0, System.currentTimeMillis());
        }

        // The window start is in epoch milliseconds. For example, "5m" at now = 1,000,000 gives a
        // cutoff of 700,000, so samples stamped 700,000 or later count.
        long cutoff = switch (period) {
            case "1m" -> System.currentTimeMillis() - 60_000;
            case "5m" -> System.currentTimeMillis() - 300_000;
            case "1h" -> System.currentTimeMillis() - 3_600_000;
            case "24h" -> System.currentTimeMillis() - 86_400_000;
            // Any other period string gives a cutoff of 0, which includes every sample with a
            // non-negative timestamp.
            default -> 0;
        };

        double sum = 0;
        long count = 0;
        for (MetricSample s : samples) {
            if (s.timestamp >= cutoff) {
                sum += s.value;
                count++;
            }
        }

        // Samples 2.0 and 4.0 in the window give an average of 3.0 and a count of 2. An empty
        // window yields 0 rather than dividing by zero.
        double avg = count > 0 ? sum / count : 0;
        return new AggregatedTelemetry(metricName, period, avg, count, System.currentTimeMillis());
    }

    /**
     * Record a metric value. The current value is kept as a whole number.
     */
    public void recordValue(String metricName, double value, Map<String, String> labels) {
        metrics.computeIfAbsent(metricName, k -> new CopyOnWriteArrayList<>())
               .add(new MetricSample(value, System.currentTimeMillis(), labels));
        // The cast truncates toward zero, so 3.9 is stored as 3 and -2.7 as -2. Each call replaces
        // the previous value.
        currentValues.computeIfAbsent(metricName, k -> new AtomicLong()).set((long) value);
        log.debug("Recorded metric '{}' = {}", metricName, value);
    }

    /**
     * Get the current value of a metric.
     */
    public double getCurrentValue(String metricName) {
        AtomicLong val = currentValues.get(metricName);
        return val != null ? val.get() : 0;
    }

    /**
     * Get the metric history.
     */
    public List<AggregatedTelemetry> getHistory(String metricName, int limit) {
        CopyOnWriteArrayList<MetricSample> samples = metrics.get(metricName);
        if (samples == null) return List.of();
        // With 10 samples and a limit of 3, from is 7 and indices 7 to 9 are returned. A limit at
        // or above the size starts at 0, and a limit of 0 or less returns nothing.
        int from = Math.max(0, samples.size() - limit);
        List<AggregatedTelemetry> history = new ArrayList<>();
        for (int i = from; i < samples.size(); i++) {
            MetricSample s = samples.get(i);
            history.add(new AggregatedTelemetry(metricName, "point", s.value, 1, s.timestamp));
        }
        return history;
    }

    /**
     * Internal metric sample.
     */
    private record MetricSample(double value, long timestamp, Map<String, String> labels) {
    }
}
