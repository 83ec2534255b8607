/*
 * Counts launch, download and error events in atomic counters that only go up, and copies them
 * into a report on request. Each launch adds to the total and to exactly one of the success or
 * failure counters, so once recording settles, successes plus failures equal the total.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class DiagnosticsManager {
    private static final Logger log = LoggerFactory.getLogger(DiagnosticsManager.class);
    private final AtomicLong totalLaunches = new AtomicLong();
    private final AtomicLong successfulLaunches = new AtomicLong();
    private final AtomicLong failedLaunches = new AtomicLong();
    private final AtomicLong totalDownloads = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordLaunch(boolean success) {
        totalLaunches.incrementAndGet();
        if (success) {
            successfulLaunches.incrementAndGet();
        } else {
            failedLaunches.incrementAndGet();
        }
    }

    public void recordDownload(String type, boolean success) {
        // Every call counts, whatever its outcome; success shows only in the log line.
        totalDownloads.incrementAndGet();
        log.info("Download recorded: {} success={}", type, success);
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Error [{}]: {}", source, message);
    }

    public long totalLaunches() {
        return totalLaunches.get();
    }

    public long successfulLaunches() {
        return successfulLaunches.get();
    }

    public long failedLaunches() {
        return failedLaunches.get();
    }

    public long totalDownloads() {
        return totalDownloads.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    public AndroidReport generateReport() {
        // Each counter is read on its own, so with concurrent recording the figures may come from
        // slightly different moments.
        return new AndroidReport(
                totalLaunches.get(),
                successfulLaunches.get(),
                failedLaunches.get(),
                totalDownloads.get(),
                errorCount.get()
        );
    }
}
