/*
 * Counts companion activity in separate atomic counters: syncs split into successes and failures,
 * notifications, remote actions and errors. The record methods only increment, and nothing shown
 * resets the counters. generateReport copies the current values into an IOSReport.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class iOSDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(iOSDiagnostics.class);
    private final AtomicLong totalSyncs = new AtomicLong();
    private final AtomicLong successfulSyncs = new AtomicLong();
    private final AtomicLong failedSyncs = new AtomicLong();
    private final AtomicLong totalNotifications = new AtomicLong();
    private final AtomicLong totalRemoteActions = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    /**
     * Each call adds one to the total and one to exactly one outcome counter. Once no call is in
     * progress, totalSyncs equals successfulSyncs plus failedSyncs.
     */
    public void recordSync(boolean success) {
        totalSyncs.incrementAndGet();
        if (success) successfulSyncs.incrementAndGet();
        else failedSyncs.incrementAndGet();
    }

    public void recordNotification() {
        totalNotifications.incrementAndGet();
    }

    public void recordRemoteAction() {
        totalRemoteActions.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("iOS Error [{}]: {}", source, message);
    }

    public long totalSyncs() { return totalSyncs.get(); }
    public long successfulSyncs() { return successfulSyncs.get(); }
    public long failedSyncs() { return failedSyncs.get(); }
    public long totalNotifications() { return totalNotifications.get(); }
    public long totalRemoteActions() { return totalRemoteActions.get(); }
    public long errorCount() { return errorCount.get(); }

    /**
     * The counters are read one after another, not as a single snapshot. A report taken while
     * other threads are recording can show a total ahead of its parts.
     */
    public IOSReport generateReport() {
        return new IOSReport(totalSyncs.get(), successfulSyncs.get(), failedSyncs.get(),
                totalNotifications.get(), totalRemoteActions.get(), errorCount.get());
    }
}
