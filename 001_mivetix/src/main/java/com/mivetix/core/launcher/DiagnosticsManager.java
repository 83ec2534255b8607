/*
 * Counts launcher launches, installs and errors in atomic counters that other launcher code bumps
 * through the record methods, and bundles the current counts into a LauncherReport. Counters only
 * grow, because nothing in this class resets them.
 */
package com.mivetix.core.launcher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class DiagnosticsManager {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticsManager.class);

    private final AtomicLong totalLaunches = new AtomicLong();
    private final AtomicLong successfulLaunches = new AtomicLong();
    private final AtomicLong failedLaunches = new AtomicLong();
    private final AtomicLong totalInstalls = new AtomicLong();
    private final AtomicLong successfulInstalls = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordLaunch(boolean success) {
        // Every launch adds to the total and to exactly one of success or failure, so once all
        // calls finish the total equals successful plus failed.
        totalLaunches.incrementAndGet();
        if (success) {
            successfulLaunches.incrementAndGet();
        } else {
            failedLaunches.incrementAndGet();
        }
    }

    public void recordInstall(String version, boolean success) {
        // Failed installs have no counter of their own and are total minus successful, so 5 total
        // and 3 successful means 2 failures.
        totalInstalls.incrementAndGet();
        if (success) {
            successfulInstalls.incrementAndGet();
        }
        log.info("Install recorded: {} success={}", version, success);
    }

    public void recordError(String code, String message) {
        errorCount.incrementAndGet();
        // Only the count and a log line are kept, and the code and message are not stored.
        log.error("Launcher error [{}]: {}", code, message);
    }

    public long totalLaunches() { return totalLaunches.get(); }
    public long successfulLaunches() { return successfulLaunches.get(); }
    public long failedLaunches() { return failedLaunches.get(); }
    public long totalInstalls() { return totalInstalls.get(); }
    public long successfulInstalls() { return successfulInstalls.get(); }
    public long errorCount() { return errorCount.get(); }

    public LauncherReport generateReport() {
        // Each counter is read separately, so a record call running at the same time can land
        // between reads and the report need not add up exactly.
        return new LauncherReport(
                totalLaunches.get(),
                successfulLaunches.get(),
                failedLaunches.get(),
                totalInstalls.get(),
                successfulInstalls.get(),
                errorCount.get()
        );
    }
}
