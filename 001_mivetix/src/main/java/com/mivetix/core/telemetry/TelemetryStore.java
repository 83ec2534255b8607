package com.mivetix.core.telemetry;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded events waiting to be flushed as one batch, in recording order.
 */
public class TelemetryStore {

    private final List<TelemetryEvent> events = new ArrayList<>();

    public synchronized void add(TelemetryEvent event) {
        events.add(event);
    }

    public synchronized List<TelemetryEvent> getByCategory(MetricCategory category) {
        return events.stream().filter(e -> e.category() == category).toList();
    }

    public synchronized List<TelemetryEvent> getAll() {
        return List.copyOf(events);
    }

    /** Takes every stored event out as one batch. */
    public synchronized List<TelemetryEvent> drainAll() {
        List<TelemetryEvent> batch = new ArrayList<>(events);
        events.clear();
        return batch;
    }
}
