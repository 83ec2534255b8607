/*
 * Keeps three atomic counters, for successful syncs, failed syncs and resolved conflicts, and each
 * can be read at any time through its matching getter.
 */
package com.mivetix.core.cloudsync;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of syncs and resolved conflicts.
 */
public class SyncDiagnostics {

    private final AtomicLong successfulSyncs = new AtomicLong();
    private final AtomicLong failedSyncs = new AtomicLong();
    private final AtomicLong conflictsResolved = new AtomicLong();

    /**
     * The success flag picks which of the two sync counters goes up.
     */
    public void recordSync(String dataType, boolean success) {
        (success ? successfulSyncs : failedSyncs).incrementAndGet();
    }

    public void recordConflictResolved() {
        conflictsResolved.incrementAndGet();
    }

    public long successfulSyncs() { return successfulSyncs.get(); }

    public long failedSyncs() { return failedSyncs.get(); }

    public long conflictsResolved() { return conflictsResolved.get(); }
}
