/*
 * Accumulates numeric usage per tenant in a two-level concurrent map, tenant id then metric name,
 * adding each new value to the running total. Readers return 0.0, or an empty snapshot, for
 * tenants or metrics never recorded.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsageMetricsCollector {

    private static final Logger log = LoggerFactory.getLogger(UsageMetricsCollector.class);
    private final Map<String, Map<String, Double>> metrics = new ConcurrentHashMap<>();

    public void recordUsage(String tenantId, String metric, double value) {
        // The inner map is created on first use for a tenant, and merge adds to the running total,
        // so recording 2.5 and then 1.5 for "cpu" gives 4.0.
        metrics.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>())
                .merge(metric, value, Double::sum);
        log.debug("Usage recorded for {}: {} = {}", tenantId, metric, value);
    }

    public double getUsage(String tenantId, String metric) {
        Map<String, Double> tenantMetrics = metrics.get(tenantId);
        if (tenantMetrics == null) {
            return 0.0;
        }
        return tenantMetrics.getOrDefault(metric, 0.0);
    }

    public UsageMetrics getAllUsage(String tenantId) {
        // The fallback map is never inserted, so reading an unknown tenant leaves the store
        // unchanged.
        Map<String, Double> tenantMetrics = metrics.getOrDefault(tenantId, new ConcurrentHashMap<>());
        return new UsageMetrics(tenantId, Map.copyOf(tenantMetrics), System.currentTimeMillis());
    }

    public UsageMetrics getAggregatedUsage(String tenantId, String period) {
        Map<String, Double> tenantMetrics = metrics.getOrDefault(tenantId, new ConcurrentHashMap<>());
        Map<String, Double> aggregated = new HashMap<>();
        for (var entry : tenantMetrics.entrySet()) {
            // Only the keys are renamed: "cpu" with period "daily" becomes "cpu.daily" and holds
            // the full cumulative total.
            aggregated.put(entry.getKey() + "." + period, entry.getValue());
        }
        return new UsageMetrics(tenantId, Map.copyOf(aggregated), System.currentTimeMillis());
    }
}
