/*
 * Accumulates counters for migrations, backups, queries and errors in independent atomic values,
 * plus the latest error message for each source. Callers report events through the record methods.
 * The getters and generateReport read the current totals, and the average query time is worked out
 * from two counters on each read.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Database diagnostics. Gathers metrics and diagnostic data.
 */
public class DatabaseDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(DatabaseDiagnostics.class);

    /**
     * Each recordMigration call adds to this and to exactly one of the two outcome counters, so
     * once calls return it equals their sum. A reader between the two increments can see the sum
     * off by one.
     */
    private final AtomicLong migrations;
    private final AtomicLong successfulMigrations;
    private final AtomicLong failedMigrations;
    private final AtomicLong backups;
    private final AtomicLong queries;
    private final AtomicLong totalQueryDuration;
    private final AtomicLong errors;
    /**
     * Keyed by source, so a later error from the same source replaces the earlier message while
     * errors still counts both; ConcurrentHashMap rejects a null source or message.
     */
    private final ConcurrentHashMap<String, String> errorLog;

    public DatabaseDiagnostics() {
        this.migrations = new AtomicLong();
        this.successfulMigrations = new AtomicLong();
        this.failedMigrations = new AtomicLong();
        this.backups = new AtomicLong();
        this.queries = new AtomicLong();
        this.totalQueryDuration = new AtomicLong();
        this.errors = new AtomicLong();
        this.errorLog = new ConcurrentHashMap<>();
    }

    public void recordMigration(boolean success) {
        migrations.incrementAndGet();
        if (success) {
            successfulMigrations.incrementAndGet();
        } else {
            failedMigrations.incrementAndGet();
        }
    }

    public void recordBackup(boolean success) {
        backups.incrementAndGet();
    }

    public void recordQuery(long durationMs) {
        queries.incrementAndGet();
        // Durations are summed as given, in milliseconds, to feed avgQueryDurationMs.
        totalQueryDuration.addAndGet(durationMs);
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        errorLog.put(source, message);
        log.warn("Database error from {}: {}", source, message);
    }

    public long totalMigrations() {
        return migrations.get();
    }

    public long successfulMigrations() {
        return successfulMigrations.get();
    }

    public long failedMigrations() {
        return failedMigrations.get();
    }

    public long totalBackups() {
        return backups.get();
    }

    public long totalQueries() {
        return queries.get();
    }

    /**
     * Returns 0.0 before any query instead of dividing by zero. For example, queries of 10, 20 and
     * 45 ms give 75 / 3 = 25.0. The two counters are read separately, so a concurrent recordQuery
     * can skew one result slightly.
     */
    public double avgQueryDurationMs() {
        var total = queries.get();
        if (total == 0) return 0.0;
        return (double) totalQueryDuration.get() / total;
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * Each field is read on its own, so the report is not one atomic snapshot of all counters.
     */
    public DatabaseReport generateReport() {
        var report = new DatabaseReport(
                migrations.get(), successfulMigrations.get(), failedMigrations.get(),
                backups.get(), queries.get(), avgQueryDurationMs(), errors.get()
        );
        log.info("Generated database report");
        return report;
    }

    public record DatabaseReport(long totalMigrations, long successfulMigrations, long failedMigrations,
                                 long totalBackups, long totalQueries, double avgQueryDurationMs, long errorCount) {}
}
