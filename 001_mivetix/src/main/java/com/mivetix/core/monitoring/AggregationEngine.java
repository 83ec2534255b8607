package com.mivetix.core.monitoring;

/**
 * Gathers every recorded sample into the metrics storage, where it is kept per metric.
 */
public class AggregationEngine {

    private final MetricsStorage storage;

    public AggregationEngine(MetricsStorage storage) {
        this.storage = storage;
    }

    public void aggregate(MetricSample sample) {
        storage.store(sample);
    }
}
