/*
 * Acts as the front door for metrics: it registers descriptors and routes each recorded value
 * through the collector to build a sample, then to the aggregation engine and then the alert
 * manager, in that order. Export pulls a snapshot of every registered metric from the collector
 * and hands it to the export manager. Collector start and stop only flip named flags in a map and
 * do not call the collector.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsManager {

    private static final Logger log = LoggerFactory.getLogger(MetricsManager.class);

    private final MetricRegistry registry;
    private final MetricCollector collector;
    private final AggregationEngine aggregationEngine;
    private final AlertManager alertManager;
    private final ExportManager exportManager;
    private final Map<String, Boolean> collectorStates = new ConcurrentHashMap<>();

    public MetricsManager(MetricRegistry registry, MetricCollector collector, AggregationEngine aggregationEngine, AlertManager alertManager, ExportManager exportManager) {
        this.registry = registry;
        this.collector = collector;
        this.aggregationEngine = aggregationEngine;
        this.alertManager = alertManager;
        this.exportManager = exportManager;
    }

    public void registerMetric(MetricDescriptor descriptor) {
        registry.register(descriptor);
        log.info("Metric registered: {} in namespace {}", descriptor.metricId(), descriptor.namespace());
    }

    public void recordSample(String metricId, double value) {
        MetricDescriptor desc = registry.get(metricId);
        // Values for metrics never registered are dropped with a warning, so registerMetric must
        // run first.
        if (desc == null) {
            log.warn("Unknown metric: {}", metricId);
            return;
        }
        // Namespace and tags come from the stored descriptor, not from the caller.
        MetricSample sample = collector.collect(metricId, desc.namespace(), value, desc.tags());
        aggregationEngine.aggregate(sample);
        // Alerts see the sample only after it has been aggregated.
        alertManager.evaluate(sample);
        log.debug("Sample recorded for {}: {}", metricId, value);
    }

    public void startCollector(String collectorName) {
        collectorStates.put(collectorName, true);
        log.info("Collector started: {}", collectorName);
    }

    public void stopCollector(String collectorName) {
        collectorStates.put(collectorName, false);
        log.info("Collector stopped: {}", collectorName);
    }

    public boolean isCollectorActive(String collectorName) {
        // A name that was never started or stopped reads as inactive.
        return collectorStates.getOrDefault(collectorName, false);
    }

    public void exportAll(ExportFormat format) {
        // Only metrics in the registry at this moment are snapshotted; the live values view goes
        // straight to the collector.
        Map<String, Double> snapshots = collector.snapshotAll(registry.getAll());
        exportManager.export(snapshots, format);
        log.info("Exported {} metrics in format {}", snapshots.size(), format);
    }

    public MetricRegistry registry() {
        return registry;
    }

    public AggregationEngine aggregationEngine() {
        return aggregationEngine;
    }

    public AlertManager alertManager() {
        return alertManager;
    }

    public ExportManager exportManager() {
        return exportManager;
    }
}
