package com.mivetix.core.copyright;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CopyrightDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(CopyrightDiagnostics.class);

    private final AtomicLong licenses = new AtomicLong();
    private final AtomicLong claims = new AtomicLong();
    private final AtomicLong takedowns = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * Keyed by source and message joined with a colon. Repeating the same error keeps one entry
     * while errors still counts every call: two identical errors give errorCount 2 and one entry.
     */
    private final Map<String, String> errorLog = new ConcurrentHashMap<>();

    public void recordLicenseRegistered() {
        licenses.incrementAndGet();
    }

    public void recordClaimFiled() {
        claims.incrementAndGet();
    }

    public void recordTakedown() {
        takedowns.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        errorLog.put(source + ":" + message, message);
        log.warn("Copyright error from {}: {}", source, message);
    }

    public long totalLicenses() {
        return licenses.get();
    }

    public long totalClaims() {
        return claims.get();
    }

    public long totalTakedowns() {
        return takedowns.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public CopyrightReport generateReport() {
        // The four counters are read one after another, not as one atomic snapshot, so a record
        // call on another thread can land between the reads.
        CopyrightReport report = new CopyrightReport(
                licenses.get(),
                claims.get(),
                takedowns.get(),
                errors.get()
        );
        log.info("Copyright report generated: {} licenses, {} claims",
                report.totalLicenses(), report.totalClaims());
        return report;
    }
}
