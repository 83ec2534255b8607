/*
 * Counts instance lifecycle events in thread-safe counters: creations, deletions, exports and
 * imports with their success and failure splits, and errors. The record methods raise the
 * counters; the getters and generateReport read them back, with generateReport copying all nine
 * values into one report. The counters only grow, and nothing resets them.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;

public final class InstanceDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(InstanceDiagnostics.class);

    private final AtomicInteger creations = new AtomicInteger();
    private final AtomicInteger deletions = new AtomicInteger();
    private final AtomicInteger exports = new AtomicInteger();
    private final AtomicInteger successfulExports = new AtomicInteger();
    private final AtomicInteger failedExports = new AtomicInteger();
    private final AtomicInteger imports = new AtomicInteger();
    private final AtomicInteger successfulImports = new AtomicInteger();
    private final AtomicInteger failedImports = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();

    public void recordCreation() {
        creations.incrementAndGet();
    }

    public void recordDeletion() {
        deletions.incrementAndGet();
    }

    /**
     * Each call raises the total and exactly one of the two outcome counters, so once calls finish
     * the total equals successful plus failed.
     */
    public void recordExport(boolean success) {
        exports.incrementAndGet();
        if (success) {
            successfulExports.incrementAndGet();
        } else {
            failedExports.incrementAndGet();
        }
    }

    /**
     * Same split as exports: total plus exactly one of the success or failure counters.
     */
    public void recordImport(boolean success) {
        imports.incrementAndGet();
        if (success) {
            successfulImports.incrementAndGet();
        } else {
            failedImports.incrementAndGet();
        }
    }

    /**
     * Besides counting, the message is logged at error level, tagged with its source.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("Instance diagnostics error [{}]: {}", source, message);
    }

    /**
     * The int counters widen to long in every getter.
     */
    public long totalCreations() {
        return creations.get();
    }

    public long totalDeletions() {
        return deletions.get();
    }

    public long totalExports() {
        return exports.get();
    }

    public long successfulExports() {
        return successfulExports.get();
    }

    public long failedExports() {
        return failedExports.get();
    }

    public long totalImports() {
        return imports.get();
    }

    public long successfulImports() {
        return successfulImports.get();
    }

    public long failedImports() {
        return failedImports.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public InstanceReport generateReport() {
        log.info("Generating instance diagnostics report");
        // Values go in the order creations, deletions, export total, successes and failures,
        // import total, successes and failures, then errors.
        return new InstanceReport(
                creations.get(),
                deletions.get(),
                exports.get(),
                successfulExports.get(),
                failedExports.get(),
                imports.get(),
                successfulImports.get(),
                failedImports.get(),
                errors.get()
        );
    }
}
