package com.mivetix.core.telemetry;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Central telemetry manager.
 *
 * Event recording is governed by {@link TelemetryConfig}; events of disabled
 * categories are dropped.
 */
public class TelemetryManager {

    /**
     * Only this class reads from these collaborators; the constructor stores them as given and
     * checks none for null.
     */
    private static final Logger log = LoggerFactory.getLogger(TelemetryManager.class);
    private final TelemetryStore store;
    private final TelemetryConfig config;
    private final PrivacyFilter privacyFilter;
    private final MetricAggregator aggregator;

    public TelemetryManager(TelemetryStore store, TelemetryConfig config, PrivacyFilter privacyFilter, MetricAggregator aggregator) {
        this.store = store;
        this.config = config;
        this.privacyFilter = privacyFilter;
        this.aggregator = aggregator;
    }

    // ---- Event Recording ----

    /**
     * Record a telemetry event for the given category and name.
     * Dropped if the category is disabled.
     *
     * @param category the metric category
     * @param name     human-readable event name
     * @param data     arbitrary payload
     */
    public void record(MetricCategory category, String name, Map<String, Object> data) {
        // The category is checked before any event is built, so the privacy filter never sees
        // events of a disabled category.
        if (!config.isCategoryAllowed(category)) {
            log.debug("Telemetry category {} is disabled, dropping event: {}", category, name);
            return;
        }
        TelemetryEvent raw = new TelemetryEvent(category, name, data);
        // Only the filtered event is stored; the raw event is not kept, so the store and every
        // query see filtered events only.
        TelemetryEvent filtered = privacyFilter.filter(raw);
        store.add(filtered);
        log.debug("Recorded telemetry event: {} ({})", name, category);
    }

    /**
     * Record a numeric metric value.
     *
     * @param metricName the metric identifier
     * @param value      the numeric value
     */
    public void recordNumeric(String metricName, double value) {
        // Numeric and categorical values go straight to the aggregator and skip both the category
        // check and the privacy filter.
        aggregator.recordNumeric(metricName, value);
    }

    /**
     * Record a categorical metric value.
     *
     * @param metricName the metric identifier
     * @param category   the category label
     */
    public void recordCategorical(String metricName, String category) {
        aggregator.recordCategorical(metricName, category);
    }

    // ---- Queries ----

    /**
     * Get the aggregated numeric summary for a metric.
     */
    public MetricAggregator.AggregatedNumeric getNumericSummary(String metricName) {
        return aggregator.getNumericSummary(metricName);
    }

    /**
     * Get categorical distribution counts for a metric.
     */
    public Map<String, Long> getCategoricalCounts(String metricName) {
        return aggregator.getCategoricalCounts(metricName);
    }

    /**
     * Get all events of a given category.
     */
    public List<TelemetryEvent> getEvents(MetricCategory category) {
        return store.getByCategory(category);
    }

    /**
     * Get all recorded events.
     */
    public List<TelemetryEvent> getAllEvents() {
        return store.getAll();
    }

    // ---- Flush ----

    /**
     * Drain all stored events and log how many were drained.
     */
    public void flush() {
        // Drained events are only counted in the log and then discarded; the caller gets nothing
        // back. An empty drain logs nothing.
        List<TelemetryEvent> batch = store.drainAll();
        if (!batch.isEmpty()) {
            log.info("Flushed {} telemetry events", batch.size());
        }
    }

    /**
     * Get the telemetry configuration.
     */
    public TelemetryConfig config() {
        return config;
    }
}
