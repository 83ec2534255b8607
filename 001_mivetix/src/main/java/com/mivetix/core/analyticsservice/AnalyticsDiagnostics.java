/*
 * Counts ingestion outcomes, aggregations and errors in separate atomic counters, and keeps every
 * error message grouped by its source for a later snapshot. The recording methods can be called
 * from any thread in any order. generateReport reads each counter on its own and copies the error
 * lists into an immutable AnalyticsServiceReport, so the snapshot is not atomic across its fields.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostics and reporting for the analytics service.
 */
public class AnalyticsDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsDiagnostics.class);

    private final AtomicLong ingested = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong aggregations = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    /**
     * Maps a source to its messages in arrival order. Each list is synchronized and is never
     * trimmed.
     */
    private final Map<String, List<String>> errorLog = new ConcurrentHashMap<>();

    public AnalyticsDiagnostics() {}

    public void recordEventIngested() {
        ingested.incrementAndGet();
    }

    public void recordEventRejected() {
        rejected.incrementAndGet();
    }

    public void recordAggregation() {
        aggregations.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        // The source must not be null: ConcurrentHashMap rejects null keys, so computeIfAbsent
        // throws NullPointerException after errors has already been incremented.
        errorLog.computeIfAbsent(source, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
        log.warn("Analytics error recorded from {}: {}", source, message);
    }

    public long totalIngested() {
        return ingested.get();
    }

    public long totalRejected() {
        return rejected.get();
    }

    public long totalAggregations() {
        return aggregations.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public AnalyticsServiceReport generateReport() {
        List<String> recentErrors = new ArrayList<>();
        errorLog.forEach((src, msgs) -> {
            // A synchronized list must be locked by hand while it is iterated. Lines come out
            // grouped by source in map order, each as "source: message".
            synchronized (msgs) {
                for (String msg : msgs) {
                    recentErrors.add(src + ": " + msg);
                }
            }
        });
        AnalyticsServiceReport report = new AnalyticsServiceReport(
            ingested.get(), rejected.get(), aggregations.get(),
            errors.get(), recentErrors);
        log.info("Generated analytics service report");
        return report;
    }

    public record AnalyticsServiceReport(
        long totalIngested,
        long totalRejected,
        long totalAggregations,
        long errorCount,
        List<String> recentErrors
    ) {
        public AnalyticsServiceReport {
            recentErrors = List.copyOf(recentErrors);
        }
    }
}
