package com.mivetix.core.telemetryservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event collector that buffers telemetry events and handles collection.
 */
public class EventCollector {

    private static final Logger log = LoggerFactory.getLogger(EventCollector.class);
    private final ConcurrentLinkedQueue<TelemetryEvent> queue = new ConcurrentLinkedQueue<>();
    /**
     * Kept alongside the queue so reading the count avoids ConcurrentLinkedQueue.size(), which
     * walks the whole queue.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();

    /**
     * Collect a telemetry event.
     */
    public boolean collect(TelemetryEvent event) {
        if (event == null) {
            return false;
        }
        // Duplicates are not detected; the same event can be queued twice.
        queue.add(event);
        pendingCount.incrementAndGet();
        log.debug("Collected telemetry event: {}", event.eventId());
        return true;
    }

    /**
     * Get the pending event count.
     */
    public int getPendingCount() {
        return pendingCount.get();
    }

    /**
     * Flush all collected events.
     */
    public int flush() {
        // Events are removed one at a time, so each removed event is counted and events added
        // meanwhile are either counted here or stay pending.
        int count = 0;
        while (queue.poll() != null) {
            count++;
        }
        pendingCount.addAndGet(-count);
        log.debug("Flushed {} telemetry events", count);
        return count;
    }

    /**
     * Get collected events (without clearing).
     */
    public List<TelemetryEvent> getCollectedEvents(int limit) {
        List<TelemetryEvent> result = new ArrayList<>();
        // Events come back in insertion order. A limit of 0 or less returns an empty list.
        for (TelemetryEvent event : queue) {
            if (result.size() >= limit) break;
            result.add(event);
        }
        return result;
    }

    /**
     * Clear the collector.
     */
    public void clear() {
        int removed = 0;
        while (queue.poll() != null) {
            removed++;
        }
        pendingCount.addAndGet(-removed);
        log.info("Event collector cleared");
    }
}
