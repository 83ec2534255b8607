/*
 * Keeps named event transformations and passes an event through each of them in turn, feeding each
 * one the output of the previous one. Names are keys in a concurrent map, so adding a name again
 * replaces its operation. Enrichers run in the map's iteration order, not in the order they were
 * added.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Enriches analytics events with additional context.
 *
 * Pattern: Pipeline — enrichers applied in sequence.
 */
public class EventEnricher {

    private static final Logger log = LoggerFactory.getLogger(EventEnricher.class);

    private final Map<String, UnaryOperator<AnalyticsEvent>> enrichers = new ConcurrentHashMap<>();

    public EventEnricher() {}

    /**
     * Apply all registered enrichers to an event.
     */
    public AnalyticsEvent enrich(AnalyticsEvent event) {
        if (event == null) return null;
        AnalyticsEvent result = event;
        for (UnaryOperator<AnalyticsEvent> enricher : enrichers.values()) {
            // A null returned by one enricher is handed to the next as it is.
            result = enricher.apply(result);
        }
        log.info("Enriched event {}", event.eventId());
        return result;
    }

    /**
     * Enrich a batch of events.
     */
    public List<AnalyticsEvent> enrichBatch(List<AnalyticsEvent> events) {
        if (events == null) return List.of();
        List<AnalyticsEvent> results = new ArrayList<>();
        for (AnalyticsEvent event : events) {
            results.add(enrich(event));
        }
        // List.copyOf throws NullPointerException on null elements. A null event in the batch
        // comes back from enrich as null, so it makes the whole call fail.
        return List.copyOf(results);
    }

    /**
     * Register a named enricher operation.
     */
    public void addEnricher(String name, UnaryOperator<AnalyticsEvent> enricher) {
        if (name == null || enricher == null) {
            log.warn("Cannot add enricher with null arguments");
            return;
        }
        enrichers.put(name, enricher);
        log.info("Added enricher {}", name);
    }

    /**
     * Remove an enricher by name.
     */
    public void removeEnricher(String name) {
        if (name == null) return;
        enrichers.remove(name);
        log.info("Removed enricher {}", name);
    }
}
