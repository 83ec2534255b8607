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
 * Ingests analytics events into the processing pipeline.
 *
 * Events without an id or type are rejected; accepted events are stored by id.
 */
public class EventIngestor {

    private static final Logger log = LoggerFactory.getLogger(EventIngestor.class);

    private final Map<String, AnalyticsEvent> ingested = new ConcurrentHashMap<>();
    private final AtomicLong ingestedCount = new AtomicLong();
    private final AtomicLong rejectedCount = new AtomicLong();
    private final DoubleAdder ingestionRate = new DoubleAdder();
    /**
     * Rates are averaged over the time since this ingestor was constructed.
     */
    private long startTime = Instant.now().toEpochMilli();

    public EventIngestor() {}

    /**
     * Ingest a single event into the pipeline.
     */
    public IngestResult ingest(AnalyticsEvent event) {
        // Rejected events are not stored, and the result carries a null id.
        if (event == null || event.eventId() == null || event.eventType() == null) {
            rejectedCount.incrementAndGet();
            log.warn("Rejected null or invalid event");
            return new IngestResult(false, null, "invalid event");
        }
        // A repeated id replaces the stored event but still increments the count. The count can
        // therefore exceed the number of distinct stored events.
        ingested.put(event.eventId(), event);
        ingestedCount.incrementAndGet();
        long now = Instant.now().toEpochMilli();
        long elapsed = now - startTime;
        if (elapsed > 0) {
            ingestionRate.add((double) ingestedCount.get() / (double) elapsed * 1000.0);
        }
        log.info("Ingested event {} type {}", event.eventId(), event.eventType());
        return new IngestResult(true, event.eventId(), "ingested");
    }

    /**
     * Ingest a batch of events.
     */
    public List<IngestResult> ingestBatch(List<AnalyticsEvent> events) {
        if (events == null) return List.of();
        List<IngestResult> results = new ArrayList<>();
        // Results keep input order. One rejection does not stop the batch.
        for (AnalyticsEvent event : events) {
            results.add(ingest(event));
        }
        return List.copyOf(results);
    }

    /**
     * Get the stored events, in no particular order.
     */
    public List<AnalyticsEvent> getEvents() {
        return List.copyOf(ingested.values());
    }

    /**
     * Get count of ingested events.
     */
    public long getIngestedCount() {
        return ingestedCount.get();
    }

    /**
     * Get count of rejected events.
     */
    public long getRejectedCount() {
        return rejectedCount.get();
    }

    /**
     * Get estimated ingestion rate (events per second).
     */
    public double getIngestionRate() {
        // Example: 50 events over 10000 ms gives 5.0 events per second. Within the same
        // millisecond as construction the rate is 0.0, which avoids dividing by zero.
        long elapsed = Instant.now().toEpochMilli() - startTime;
        if (elapsed <= 0) return 0.0;
        return (double) ingestedCount.get() / (double) elapsed * 1000.0;
    }
}
