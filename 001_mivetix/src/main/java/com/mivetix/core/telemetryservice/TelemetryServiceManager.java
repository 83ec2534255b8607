/*
 * Routes telemetry events through a fixed pipeline: a consent check, queuing in EventCollector, a
 * value sample in AggregationEngine and a count in TelemetryDiagnostics. emit handles one event
 * and reports why it was dropped. emitBatch emits each event in turn, then hands the consented
 * subset to BatchProcessor. eventsProcessed and startTime feed the rate reported by getHealth.
 */
package com.mivetix.core.telemetryservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Central telemetry service manager.
 */
public class TelemetryServiceManager {

    private static final Logger log = LoggerFactory.getLogger(TelemetryServiceManager.class);
    private final EventCollector eventCollector;
    private final BatchProcessor batchProcessor;
    private final ConsentFilter consentFilter;
    private final AggregationEngine aggregationEngine;
    private final TelemetryDiagnostics telemetryDiagnostics;
    /**
     * This counts only events that reached the end of emit, whereas the diagnostics counters also
     * count drops.
     */
    private final AtomicLong eventsProcessed = new AtomicLong();
    private final long startTime = System.currentTimeMillis();

    public TelemetryServiceManager(EventCollector eventCollector, BatchProcessor batchProcessor,
                                    ConsentFilter consentFilter, AggregationEngine aggregationEngine,
                                    TelemetryDiagnostics telemetryDiagnostics) {
        this.eventCollector = eventCollector;
        this.batchProcessor = batchProcessor;
        this.consentFilter = consentFilter;
        this.aggregationEngine = aggregationEngine;
        this.telemetryDiagnostics = telemetryDiagnostics;
    }

    /**
     * Emit a telemetry event.
     *
     * @param event the telemetry event
     * @return emit result
     */
    public EmitResult emit(TelemetryEvent event) {
        if (event == null) {
            telemetryDiagnostics.recordEventDropped();
            return new EmitResult(false, null, "Event is null");
        }

        // Filter by consent
        if (!consentFilter.isAllowed(event)) {
            telemetryDiagnostics.recordEventDropped();
            // ConsentFilter.isAllowed looks up the event's sessionId in the map that setConsent
            // fills. A missing sessionId or an absent entry counts as no consent.
            return new EmitResult(false, event.eventId(), "Consent not granted");
        }

        // Collect
        boolean collected = eventCollector.collect(event);
        if (!collected) {
            telemetryDiagnostics.recordEventDropped();
            return new EmitResult(false, event.eventId(), "Failed to collect event");
        }

        // Aggregate
        aggregationEngine.recordValue(event.metricName(), event.metricValue(), null);

        // This point is reached only after the event has been queued and its metric sample
        // recorded, so the emitted count excludes every drop path above.
        telemetryDiagnostics.recordEventEmitted();
        eventsProcessed.incrementAndGet();

        log.debug("Emitted telemetry event: {}", event.eventId());
        return new EmitResult(true, event.eventId(), "Emitted successfully");
    }

    /**
     * Emit a batch of events.
     */
    public List<EmitResult> emitBatch(List<TelemetryEvent> events) {
        if (events == null) {
            return List.of();
        }

        List<EmitResult> results = new ArrayList<>();
        List<TelemetryEvent> consented = new ArrayList<>();
        for (TelemetryEvent event : events) {
            results.add(emit(event));
            // Consent is checked again to build the batch list, and null events are kept so that
            // processBatch counts them as failed. For example, with [a, null, b] where b lacks
            // consent, results has three entries and processBatch receives [a, null]: 1 processed
            // if a has an id, and 1 failed.
            if (event == null || consentFilter.isAllowed(event)) {
                consented.add(event);
            }
        }

        // Process batch
        BatchResult batchResult = batchProcessor.processBatch(consented);
        // This runs once per non-null call, even when the list is empty and processBatch returns
        // zeros.
        telemetryDiagnostics.recordBatchProcessed();

        log.info("Emitted batch of {} events: {} processed, {} failed",
                events.size(), batchResult.processed(), batchResult.failed());
        return results;
    }

    /**
     * Get an aggregated metric.
     */
    public AggregatedTelemetry getAggregatedMetric(String metricName, String period) {
        return aggregationEngine.aggregate(metricName, period);
    }

    /**
     * Get the telemetry health status.
     */
    public TelemetryHealth getHealth() {
        // Uptime is floored at 1 ms so the division never uses zero. For example, 120 events over
        // 60,000 ms give a rate of 2.0 per second.
        long uptime = Math.max(1L, System.currentTimeMillis() - startTime);
        double rate = uptime > 0 ? (double) eventsProcessed.get() / (uptime / 1000.0) : 0;
        return new TelemetryHealth("healthy", uptime, eventsProcessed.get(), rate, List.of());
    }

    /**
     * This returns the same filter that emit uses, so consent set through it affects later emit
     * and emitBatch calls.
     */
    public ConsentFilter getConsentFilter() {
        return consentFilter;
    }
}
