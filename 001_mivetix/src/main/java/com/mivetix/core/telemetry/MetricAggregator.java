/*
 * Keeps per-metric summaries in two maps. Numeric values fold into a running count, sum, minimum
 * and maximum. Categorical values become per-category tallies.
 */
package com.mivetix.core.telemetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sums numeric metric values and counts categorical ones, per metric name.
 */
public class MetricAggregator {

    public record AggregatedNumeric(long count, double sum, double min, double max) {
        public double mean() {
            // Zero for an empty summary rather than NaN; for example, count 4 and sum 10 give 2.5.
            return count == 0 ? 0 : sum / count;
        }
    }

    private final Map<String, AggregatedNumeric> numeric = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> categorical = new ConcurrentHashMap<>();

    public void recordNumeric(String metricName, double value) {
        // The seed record stores a first value; later values are folded in atomically per key, so
        // recording 3 then 7 gives count 2, sum 10, min 3, max 7.
        numeric.merge(metricName, new AggregatedNumeric(1, value, value, value),
                (a, b) -> new AggregatedNumeric(a.count() + 1, a.sum() + value,
                        Math.min(a.min(), value), Math.max(a.max(), value)));
    }

    public void recordCategorical(String metricName, String category) {
        // The inner map is concurrent as well, so Long::sum merges from several threads lose no
        // counts.
        categorical.computeIfAbsent(metricName, k -> new ConcurrentHashMap<>()).merge(category, 1L, Long::sum);
    }

    /** Null for a metric with no value recorded. */
    public AggregatedNumeric getNumericSummary(String metricName) {
        return numeric.get(metricName);
    }

    public Map<String, Long> getCategoricalCounts(String metricName) {
        // An immutable copy; an unknown metric gives an empty map.
        return Map.copyOf(categorical.getOrDefault(metricName, Map.of()));
    }
}
