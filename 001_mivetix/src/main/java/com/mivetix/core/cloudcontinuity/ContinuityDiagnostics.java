/*
 * Counts continuity events in atomic counters that any thread may update: snapshots, restores
 * split by outcome, resumes, conflicts, resolutions, and errors by source. generateReport turns
 * the counters into an immutable report on demand. The counters only grow; nothing here resets
 * them.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ContinuityDiagnostics {

    public record ContinuityReport(
        long totalSnapshots,
        long totalRestores,
        long successfulRestores,
        long failedRestores,
        long totalResumes,
        long totalConflicts,
        long resolvedConflicts,
        long errorCount,
        Map<String, Long> errorsBySource
    ) {
        public ContinuityReport {
            // Map.copyOf makes the map unmodifiable and throws NullPointerException on a null map
            // or null entries.
            errorsBySource = Map.copyOf(errorsBySource);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(ContinuityDiagnostics.class);

    private final AtomicLong snapshots = new AtomicLong();
    private final AtomicLong restores = new AtomicLong();
    private final AtomicLong successfulRestores = new AtomicLong();
    private final AtomicLong failedRestores = new AtomicLong();
    private final AtomicLong resumes = new AtomicLong();
    private final AtomicLong conflicts = new AtomicLong();
    private final AtomicLong resolvedConflicts = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final Map<String, AtomicLong> errorsBySource = new ConcurrentHashMap<>();

    public void recordSnapshot() {
        snapshots.incrementAndGet();
    }

    public void recordRestore(boolean success) {
        // Every call adds one to the total and to exactly one outcome counter, so restores equals
        // successes plus failures once calls have finished.
        restores.incrementAndGet();
        if (success) {
            successfulRestores.incrementAndGet();
        } else {
            failedRestores.incrementAndGet();
        }
    }

    public void recordResume() {
        resumes.incrementAndGet();
    }

    public void recordConflict() {
        conflicts.incrementAndGet();
    }

    public void recordConflictResolved() {
        resolvedConflicts.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        // A null source throws NullPointerException here, since ConcurrentHashMap rejects null
        // keys; computeIfAbsent creates each source's counter once, even under concurrent calls.
        errorsBySource.computeIfAbsent(source, k -> new AtomicLong()).incrementAndGet();
        log.warn("Continuity error from {}: {}", source, message);
    }

    public long totalSnapshots() {
        return snapshots.get();
    }

    public long totalRestores() {
        return restores.get();
    }

    public long successfulRestores() {
        return successfulRestores.get();
    }

    public long failedRestores() {
        return failedRestores.get();
    }

    public long totalResumes() {
        return resumes.get();
    }

    public long totalConflicts() {
        return conflicts.get();
    }

    public long resolvedConflicts() {
        return resolvedConflicts.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public ContinuityReport generateReport() {
        var errorMap = new HashMap<String, Long>();
        // Copies the current values so the report does not change with later events. Each counter
        // is read separately, so a report taken during recording may mix values from slightly
        // different moments.
        errorsBySource.forEach((k, v) -> errorMap.put(k, v.get()));
        var report = new ContinuityReport(
            snapshots.get(), restores.get(), successfulRestores.get(), failedRestores.get(),
            resumes.get(), conflicts.get(), resolvedConflicts.get(), errors.get(),
            errorMap
        );
        log.info("Generated continuity report: {} snapshots, {} restores, {} conflicts",
            report.totalSnapshots(), report.totalRestores(), report.totalConflicts());
        return report;
    }
}
