package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Telemetry - Telemetry and analytics reporting for MiveTix, enabled by default.
 *
 * <p>Provides event tracking, metric recording, error reporting, and
 * flushing of pending entries.</p>
 */
public class Telemetry {

    private static final Logger log = LoggerFactory.getLogger(Telemetry.class);

    /**
     * Tracking is on from construction.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final List<String> pendingEvents = new CopyOnWriteArrayList<>();
    /**
     * Counted separately from the list. Every tracking method increments it right after adding an
     * entry.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Creates a new Telemetry instance.
     */
    public Telemetry() {
    }

    /**
     * Tracks an event by name; properties are not recorded.
     *
     * @param eventName  the event name
     * @param properties additional event properties
     */
    public synchronized void trackEvent(String eventName, Map<String, String> properties) {
        // While disabled, calls are dropped, not queued for later.
        if (!enabled.get()) {
            return;
        }
        if (eventName == null) {
            log.warn("trackEvent called with null eventName");
            return;
        }
        pendingEvents.add(eventName);
        pendingCount.incrementAndGet();
        log.info("Tracked event: {}", eventName);
    }

    /**
     * Tracks a metric with a numeric value.
     *
     * @param name  the metric name
     * @param value the metric value
     */
    public synchronized void trackMetric(String name, double value) {
        if (!enabled.get()) {
            return;
        }
        if (name == null) {
            log.warn("trackMetric called with null name");
            return;
        }
        // Encoded as text, e.g. name "fps" with 60 gives "metric:fps=60.0", because double
        // concatenation keeps the decimal.
        pendingEvents.add("metric:" + name + "=" + value);
        pendingCount.incrementAndGet();
        log.info("Tracked metric: {}={}", name, value);
    }

    /**
     * Tracks an error with context information.
     *
     * @param error   the error message
     * @param context additional error context
     */
    public synchronized void trackError(String error, String context) {
        if (!enabled.get()) {
            return;
        }
        if (error == null) {
            log.warn("trackError called with null error");
            return;
        }
        // A null context is recorded as "ctx=null".
        pendingEvents.add("error:" + error + " ctx=" + context);
        pendingCount.incrementAndGet();
        log.info("Tracked error: {} context={}", error, context);
    }

    /**
     * Discards all pending telemetry data and resets the pending count.
     */
    public synchronized void flush() {
        // A flush while disabled does nothing, so pending entries survive until re-enabled and
        // flushed.
        if (!enabled.get()) {
            return;
        }
        int flushed = pendingCount.get();
        // Entries are discarded here, not sent anywhere.
        pendingEvents.clear();
        pendingCount.set(0);
        log.info("Flushed {} events", flushed);
    }

    /**
     * Enables or disables telemetry tracking.
     *
     * @param enabled true to enable, false to disable
     */
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        log.info("Telemetry enabled: {}", enabled);
    }

    /**
     * Returns whether telemetry is currently enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Returns the count of pending events awaiting flush.
     *
     * @return pending event count
     */
    public int getPendingCount() {
        // Reports the counter, not the list size.
        return pendingCount.get();
    }
}
