/*
 * Counts install outcomes, rollbacks, verifications and errors in atomic counters and keeps the
 * most recent error messages for a report. The installation controller calls the record methods as
 * it goes; generateReport reads every counter and the error buffer into one InstallReport. The
 * counters are read one by one, so a report taken during recording may mix values from before and
 * after an update.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class InstallationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(InstallationDiagnostics.class);
    private final AtomicLong totalInstalls = new AtomicLong();
    private final AtomicLong successfulInstalls = new AtomicLong();
    private final AtomicLong failedInstalls = new AtomicLong();
    private final AtomicLong totalRollbacks = new AtomicLong();
    private final AtomicLong totalVerifications = new AtomicLong();
    private final AtomicLong passedVerifications = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    /**
     * Holds about the last ten messages, oldest first; errorCount keeps the full total.
     */
    private final ConcurrentLinkedQueue<String> errors = new ConcurrentLinkedQueue<>();

    public void recordInstall(boolean success) {
        totalInstalls.incrementAndGet();
        if (success) successfulInstalls.incrementAndGet();
        else failedInstalls.incrementAndGet();
    }

    public void recordRollback() {
        totalRollbacks.incrementAndGet();
    }

    public void recordVerification(boolean passed) {
        totalVerifications.incrementAndGet();
        if (passed) passedVerifications.incrementAndGet();
    }

    /**
     * Each message is stored as "[source] message". After adding, the oldest entries are dropped
     * until ten remain, so the eleventh error evicts the first.
     */
    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        errors.add("[" + source + "] " + message);
        while (errors.size() > 10) errors.poll();
        log.error("Installation error from {}: {}", source, message);
    }

    public long totalInstalls() {
        return totalInstalls.get();
    }

    public long successfulInstalls() {
        return successfulInstalls.get();
    }

    public long failedInstalls() {
        return failedInstalls.get();
    }

    public long totalRollbacks() {
        return totalRollbacks.get();
    }

    public long totalVerifications() {
        return totalVerifications.get();
    }

    public long passedVerifications() {
        return passedVerifications.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    public InstallReport generateReport() {
        // Success rate is successful over total, e.g. 3 of 4 gives 0.75; 0 when nothing was
        // recorded, which avoids dividing by zero.
        double rate = totalInstalls.get() > 0 ? (double) successfulInstalls.get() / totalInstalls.get() : 0;
        List<String> snapshot = List.copyOf(errors);
        // Taking only the last ten guards against concurrent adds that leave the queue briefly
        // above ten before the trimming loop runs.
        List<String> recentErrors = snapshot.subList(Math.max(0, snapshot.size() - 10), snapshot.size());
        return new InstallReport(
            totalInstalls.get(), successfulInstalls.get(), failedInstalls.get(),
            totalRollbacks.get(), totalVerifications.get(), passedVerifications.get(),
            errorCount.get(), recentErrors, rate
        );
    }
}
