/*
 * Counts privacy events in atomic counters and keeps a map of distinct error messages.
 * generateReport bundles both into a PrivacyReport. Each record method only increments, and
 * nothing here resets the counters. generateReport reads the counters one at a time, so a report
 * taken while other threads record events may mix values from slightly different moments.
 */
package com.mivetix.core.privacy;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PrivacyDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(PrivacyDiagnostics.class);

    private final AtomicLong consentChanges = new AtomicLong();
    private final AtomicLong dataExports = new AtomicLong();
    private final AtomicLong deletionRequests = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * Keyed by source and message joined with a colon. A repeated error from the same source keeps
     * one entry, while errors still counts every occurrence. ConcurrentHashMap rejects a null
     * message.
     */
    private final Map<String, String> errorLog = new ConcurrentHashMap<>();

    public void recordConsentChange() {
        consentChanges.incrementAndGet();
    }

    public void recordDataExport() {
        dataExports.incrementAndGet();
    }

    public void recordDeletionRequest() {
        deletionRequests.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        errorLog.put(source + ":" + message, message);
        log.warn("Privacy error from {}: {}", source, message);
    }

    public long totalConsentChanges() {
        return consentChanges.get();
    }

    public long totalDataExports() {
        return dataExports.get();
    }

    public long totalDeletionRequests() {
        return deletionRequests.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public PrivacyReport generateReport() {
        var errs = new HashMap<String, String>();
        // Copies the live log into a HashMap and then into Map.copyOf, so the report holds a fixed
        // snapshot.
        errorLog.forEach(errs::put);
        PrivacyReport report = new PrivacyReport(consentChanges.get(), dataExports.get(), deletionRequests.get(), errors.get(), Map.copyOf(errs));
        log.info("Privacy report generated: {} consent changes, {} exports", report.totalConsentChanges(), report.totalDataExports());
        return report;
    }
}
