/*
 * Counts migration events in five independent atomic counters: callers bump a counter as each
 * event happens, and the getters and generateReport read them back. Starts, rollbacks and errors
 * also write a log line, while a completion only picks the success or failure counter. Nothing
 * links the counters, so successful plus failed equals total only when callers complete each
 * started migration exactly once.
 */
package com.mivetix.core.migrationtools;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks and reports migration operation metrics.
 * Thread-safe counters for migrations, successes, failures, rollbacks, and errors.
 */
public class MigrationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(MigrationDiagnostics.class);

    private final AtomicLong migrationCount = new AtomicLong();
    private final AtomicLong successCount = new AtomicLong();
    private final AtomicLong failureCount = new AtomicLong();
    private final AtomicLong rollbackCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordMigrationStarted() {
        migrationCount.incrementAndGet();
        log.info("Migration started");
    }

    /**
     * Each call adds one to exactly one outcome counter, and the flag alone decides which.
     */
    public void recordMigrationCompleted(boolean success) {
        if (success) {
            successCount.incrementAndGet();
        } else {
            failureCount.incrementAndGet();
        }
    }

    public void recordRollback() {
        rollbackCount.incrementAndGet();
        log.info("Rollback recorded");
    }

    public void recordError() {
        errorCount.incrementAndGet();
        log.warn("Migration error recorded");
    }

    public long totalMigrations() {
        return migrationCount.get();
    }

    public long successfulMigrations() {
        return successCount.get();
    }

    public long failedMigrations() {
        return failureCount.get();
    }

    public long totalRollbacks() {
        return rollbackCount.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    /**
     * Generates a diagnostic report with current migration statistics.
     */
    public MigrationServiceReport generateReport() {
        // The summary holds the same five counts under the keys total, successful, failed,
        // rollbacks and errors, and it leaves as an unmodifiable copy.
        Map<String, Long> summary = new HashMap<>();
        summary.put("total", migrationCount.get());
        summary.put("successful", successCount.get());
        summary.put("failed", failureCount.get());
        summary.put("rollbacks", rollbackCount.get());
        summary.put("errors", errorCount.get());

        // Each counter is read on its own, not as one atomic snapshot.
        return new MigrationServiceReport(
                migrationCount.get(),
                successCount.get(),
                failureCount.get(),
                rollbackCount.get(),
                errorCount.get(),
                Map.copyOf(summary)
        );
    }
}
