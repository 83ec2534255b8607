package com.mivetix.core.telemetryservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostics for the telemetry service.
 */
public class TelemetryDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(TelemetryDiagnostics.class);
    private final AtomicLong emitted = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong batches = new AtomicLong();
    /**
     * Errors are never removed, so this queue grows with every recorded error.
     */
    private final ConcurrentLinkedQueue<String> errors = new ConcurrentLinkedQueue<>();

    /**
     * Record an emitted event.
     */
    public void recordEventEmitted() {
        emitted.incrementAndGet();
    }

    /**
     * Record a dropped event.
     */
    public void recordEventDropped() {
        dropped.incrementAndGet();
    }

    /**
     * Record a processed batch.
     */
    public void recordBatchProcessed() {
        batches.incrementAndGet();
    }

    /**
     * Record an error.
     */
    public void recordError(String source, String message) {
        errors.add("[" + source + "] " + message);
        log.warn("Telemetry error from {}: {}", source, message);
    }

    /**
     * Get the total emitted count.
     */
    public long totalEmitted() {
        return emitted.get();
    }

    /**
     * Get the total dropped count.
     */
    public long totalDropped() {
        return dropped.get();
    }

    /**
     * Get the total batches processed.
     */
    public long totalBatches() {
        return batches.get();
    }

    /**
     * Get error count.
     */
    public long errorCount() {
        // size() on ConcurrentLinkedQueue walks the whole queue, so the cost grows with the number
        // of errors.
        return errors.size();
    }

    /**
     * Generate a diagnostics report.
     */
    public TelemetryServiceReport generateReport() {
        long total = emitted.get() + dropped.get();
        // With no events the rate reports 1.0, not 0. For 90 emitted and 10 dropped it is 0.9.
        double rate = total == 0 ? 1.0 : (double) emitted.get() / total;
        return new TelemetryServiceReport(
                emitted.get(), dropped.get(), batches.get(),
                errors.size(), rate, new ArrayList<>(errors));
    }
}
