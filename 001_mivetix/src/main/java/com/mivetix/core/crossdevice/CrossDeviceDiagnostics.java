/*
 * Collects cross-device counters in separate atomic longs so concurrent callers can update them
 * without locking. The record methods only increment, each accessor reads one counter, and
 * generateReport copies all seven into a CrossDeviceReport.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class CrossDeviceDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(CrossDeviceDiagnostics.class);

    private final AtomicLong totalSyncs = new AtomicLong();
    private final AtomicLong successfulSyncs = new AtomicLong();
    private final AtomicLong failedSyncs = new AtomicLong();
    private final AtomicLong totalConflicts = new AtomicLong();
    private final AtomicLong conflictsResolved = new AtomicLong();
    private final AtomicLong notificationsSent = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    /**
     * Each call bumps the total and exactly one of the success or failure counters, so the total
     * equals successes plus failures once concurrent calls settle.
     */
    public void recordSync(String deviceId, boolean success) {
        totalSyncs.incrementAndGet();
        if (success) successfulSyncs.incrementAndGet();
        else failedSyncs.incrementAndGet();
    }

    public void recordConflict() { totalConflicts.incrementAndGet(); }
    public void recordConflictResolved() { conflictsResolved.incrementAndGet(); }
    public void recordNotification() { notificationsSent.incrementAndGet(); }

    /**
     * Besides counting, the source and message are written at error level.
     */
    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Cross-device error from {}: {}", source, message);
    }

    public long totalSyncs() { return totalSyncs.get(); }
    public long successfulSyncs() { return successfulSyncs.get(); }
    public long failedSyncs() { return failedSyncs.get(); }
    public long totalConflicts() { return totalConflicts.get(); }
    public long conflictsResolved() { return conflictsResolved.get(); }
    public long notificationsSent() { return notificationsSent.get(); }
    public long errorCount() { return errorCount.get(); }

    /**
     * Each counter is read separately, so a report taken while updates are in flight may show a
     * total that differs from successes plus failures.
     */
    public CrossDeviceReport generateReport() {
        return new CrossDeviceReport(
            totalSyncs.get(), successfulSyncs.get(), failedSyncs.get(),
            totalConflicts.get(), conflictsResolved.get(),
            notificationsSent.get(), errorCount.get()
        );
    }
}
