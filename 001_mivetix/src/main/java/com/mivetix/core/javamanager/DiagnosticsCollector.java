/*
 * Counts Java-management events in thread-safe counters and turns them into a report. Callers feed
 * it through the record methods as discoveries, downloads, launches and errors happen. Per-key
 * tallies are kept for the strings passed to recordLaunch and for error sources. generateReport
 * reads every counter into one JavaDiagnosticsReport. Each counter is read on its own, so a report
 * taken while other threads are recording may mix counts from slightly different moments.
 */
package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class DiagnosticsCollector {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticsCollector.class);

    private final AtomicInteger discoveries = new AtomicInteger();
    private final AtomicInteger downloads = new AtomicInteger();
    private final AtomicInteger successfulDownloads = new AtomicInteger();
    private final AtomicInteger failedDownloads = new AtomicInteger();
    private final AtomicInteger launches = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();

    private final ConcurrentHashMap<String, AtomicLong> vendorCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicInteger> errorSources = new ConcurrentHashMap<>();

    public void recordDiscovery() {
        discoveries.incrementAndGet();
    }

    /**
     * Each call adds to the total and to exactly one of the success or failure counters. Once all
     * calls have returned, successful plus failed equals the total.
     */
    public void recordDownload(boolean success) {
        downloads.incrementAndGet();
        if (success) {
            successfulDownloads.incrementAndGet();
        } else {
            failedDownloads.incrementAndGet();
        }
    }

    /**
     * Every call counts toward the launch total, but only a non-null string gets a tally in
     * vendorCounts, keyed by the exact string passed. Two launches with 17 give the entry 17 → 2.
     */
    public void recordLaunch(String javaVersion) {
        launches.incrementAndGet();
        if (javaVersion != null) {
            vendorCounts.computeIfAbsent(javaVersion, k -> new AtomicLong()).incrementAndGet();
        }
    }

    /**
     * A null source still counts toward the error total and is logged, but it gets no per-source
     * tally.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        if (source != null) {
            errorSources.computeIfAbsent(source, k -> new AtomicInteger()).incrementAndGet();
        }
        log.error("Diagnostics error [{}]: {}", source, message);
    }

    public long totalDiscoveries() { return discoveries.get(); }
    public long totalDownloads() { return downloads.get(); }
    public long successfulDownloads() { return successfulDownloads.get(); }
    public long failedDownloads() { return failedDownloads.get(); }
    public long totalLaunches() { return launches.get(); }
    public long errorCount() { return errors.get(); }

    /**
     * Returns a snapshot of the per-key launch tallies as an unmodifiable map of plain numbers, so
     * later records do not change a map already returned.
     */
    public Map<String, Long> runtimesByVendor() {
        return vendorCounts.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get()));
    }

    public JavaDiagnosticsReport generateReport() {
        log.info("Generating Java diagnostics report");
        return new JavaDiagnosticsReport(
                discoveries.get(),
                downloads.get(),
                successfulDownloads.get(),
                failedDownloads.get(),
                launches.get(),
                errors.get(),
                runtimesByVendor()
        );
    }
}
