/*
 * Holds per-metric min/max bounds, compares values against them and keeps every out-of-range
 * report for later retrieval. Thresholds live in a concurrent map and can be set at any time. The
 * report list is a plain ArrayList, guarded by locking on the list itself in both detect and
 * getRecentAnomalies.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects anomalies in analytics metrics.
 */
public class AnomalyDetector {

    private static final Logger log = LoggerFactory.getLogger(AnomalyDetector.class);

    private final Map<String, ThresholdConfig> thresholds = new ConcurrentHashMap<>();
    private final List<AnomalyReport> recentAnomalies = new ArrayList<>();

    public AnomalyDetector() {}

    /**
     * Detect anomaly for a metric value against configured threshold.
     */
    public AnomalyReport detect(String metricName, double value) {
        if (metricName == null) {
            log.warn("Cannot detect anomaly with null metricName");
            return null;
        }
        ThresholdConfig threshold = thresholds.get(metricName);
        if (threshold == null) {
            // With no bound set, the report carries NaN for both limits and severity "none", and
            // it is not stored.
            return new AnomalyReport(metricName, value, Double.NaN, Double.NaN, "none",
                    Instant.now().toEpochMilli());
        }
        // Both bounds are inclusive: with min 0 and max 2, the values 0 and 2 pass and 3 is
        // flagged.
        boolean isAnomaly = value < threshold.min() || value > threshold.max();
        String severity = isAnomaly ? "high" : "none";
        AnomalyReport report = new AnomalyReport(metricName, value, threshold.min(),
                threshold.max(), severity, Instant.now().toEpochMilli());
        if (isAnomaly) {
            synchronized (recentAnomalies) {
                recentAnomalies.add(report);
            }
            log.warn("Anomaly detected for {}: value={} threshold=[{},{}]",
                    metricName, value, threshold.min(), threshold.max());
        }
        return report;
    }

    public void setThreshold(String metricName, double min, double max) {
        if (metricName == null) return;
        thresholds.put(metricName, new ThresholdConfig(min, max));
        log.info("Set threshold for {}: min={}, max={}", metricName, min, max);
    }

    public Map<String, ThresholdConfig> getThresholds() {
        return Map.copyOf(thresholds);
    }

    public List<AnomalyReport> getRecentAnomalies(int limit) {
        synchronized (recentAnomalies) {
            // A non-positive limit, or one at least the list size, returns all reports. Otherwise
            // the newest limit entries are returned, so limit 2 of five reports gives the last
            // two, oldest first.
            if (limit <= 0 || limit >= recentAnomalies.size()) {
                return List.copyOf(recentAnomalies);
            }
            return List.copyOf(
                recentAnomalies.subList(recentAnomalies.size() - limit, recentAnomalies.size()));
        }
    }
}
