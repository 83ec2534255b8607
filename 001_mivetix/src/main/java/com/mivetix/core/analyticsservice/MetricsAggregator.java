/*
 * Records numeric values per metric name, keeping both the full list of values and a running sum.
 * recordValue appends to the history and adds to the sum; aggregate averages the history,
 * getCurrentValue reads the sum, and resetMetric drops both. Each history list is a plain
 * ArrayList guarded by locking on the list itself, which every read and write here does.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * Aggregates metrics over time periods.
 */
public class MetricsAggregator {

    private static final Logger log = LoggerFactory.getLogger(MetricsAggregator.class);

    private final Map<String, List<Double>> history = new ConcurrentHashMap<>();
    /**
     * Running totals per metric; DoubleAdder allows concurrent adds without locking.
     */
    private final Map<String, DoubleAdder> currentValues = new ConcurrentHashMap<>();
    private final AtomicLong aggregationCount = new AtomicLong();

    public MetricsAggregator() {}

    /**
     * Aggregate a metric over a time period.
     */
    public AggregatedMetric aggregate(String metricName, String period) {
        if (metricName == null || period == null) {
            log.warn("Cannot aggregate with null arguments");
            return new AggregatedMetric(metricName == null ? "unknown" : metricName,
                    period == null ? "unknown" : period, 0.0, 0L, Instant.now().toEpochMilli());
        }
        // The period is only echoed back: the average covers every value recorded since the last
        // reset. For a metric fed only by AnalyticsServiceManager, every value is 1.0, so the
        // average is 1.0 and the count is the number of events of that type.
        List<Double> values = history.get(metricName);
        if (values == null || values.isEmpty()) {
            // An empty or unknown metric gives average 0.0 and count 0 and does not count as an
            // aggregation.
            return new AggregatedMetric(metricName, period, 0.0, 0, Instant.now().toEpochMilli());
        }
        double sum;
        int count;
        synchronized (values) {
            sum = values.stream().mapToDouble(Double::doubleValue).sum();
            count = values.size();
        }
        double avg = sum / (double) count;
        aggregationCount.incrementAndGet();
        log.info("Aggregated {} for period {}: avg={}", metricName, period, avg);
        return new AggregatedMetric(metricName, period, avg, count, Instant.now().toEpochMilli());
    }

    /**
     * Record a metric value.
     */
    public void recordValue(String metricName, double value) {
        if (metricName == null) return;
        List<Double> list = history.computeIfAbsent(metricName, k -> new ArrayList<>());
        synchronized (list) {
            list.add(value);
        }
        currentValues.computeIfAbsent(metricName, k -> new DoubleAdder()).add(value);
        log.info("Recorded value {} for metric {}", value, metricName);
    }

    /**
     * Get current value for a metric.
     */
    public double getCurrentValue(String metricName) {
        if (metricName == null) return 0.0;
        DoubleAdder adder = currentValues.get(metricName);
        return adder == null ? 0.0 : adder.sum();
    }

    /**
     * Get history of values for a metric.
     */
    public List<Double> getHistory(String metricName, int limit) {
        if (metricName == null) return List.of();
        List<Double> values = history.get(metricName);
        if (values == null) return List.of();
        synchronized (values) {
            // A non-positive limit, or one at least the size, returns every value. Otherwise the
            // last limit values come back in recording order, so limit 2 of [1, 2, 3] gives [2,
            // 3].
            if (limit <= 0 || limit >= values.size()) {
                return List.copyOf(values);
            }
            return List.copyOf(values.subList(values.size() - limit, values.size()));
        }
    }

    /**
     * Reset a metric.
     */
    public void resetMetric(String metricName) {
        if (metricName == null) return;
        history.remove(metricName);
        currentValues.remove(metricName);
        log.info("Reset metric {}", metricName);
    }
}
