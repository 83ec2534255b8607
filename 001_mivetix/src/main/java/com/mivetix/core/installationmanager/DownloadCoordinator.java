/*
 * Tracks one download session at a time for an install plan: per-package segments, a failed list,
 * byte counters for progress, and pause and cancel flags. startDownloads resets all of this except
 * the failed list and returns a new session; cancelDownloads clears the active segments and
 * retryFailed moves failed segments back into them. Fields are atomic, volatile or concurrent so
 * these calls can come from different threads.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadCoordinator {
    private static final Logger log = LoggerFactory.getLogger(DownloadCoordinator.class);
    private final ConcurrentHashMap<String, DownloadSegment> activeDownloads = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<DownloadSegment> failedDownloads = new CopyOnWriteArrayList<>();
    private final AtomicLong totalProgress = new AtomicLong(0);
    private final AtomicLong totalSize = new AtomicLong(0);
    private final AtomicInteger maxConcurrent = new AtomicInteger(4);
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    private volatile DownloadSession currentSession;

    public DownloadSession startDownloads(InstallPlan plan) {
        if (plan == null) {
            log.warn("Cannot start downloads for null plan");
            return null;
        }

        cancelled = false;
        paused = false;
        String sessionId = UUID.randomUUID().toString();
        // Assets count toward fileCount but get no segment below; only packages do.
        int fileCount = plan.packages().size() + plan.assets().size();
        long totalBytes = plan.estimatedSize();
        totalSize.set(totalBytes);
        totalProgress.set(0);
        activeDownloads.clear();

        // Each package gets an even share of the plan's size: 1000 bytes over 3 packages and 1
        // asset gives 250 each, and max(1, ...) keeps an empty plan from dividing by zero.
        // Segments are keyed by package name.
        for (String pkg : plan.packages()) {
            String dest = "/downloads/" + pkg;
            activeDownloads.put(pkg, new DownloadSegment(pkg, dest, "pending", 0, totalBytes / Math.max(1, fileCount)));
        }

        currentSession = new DownloadSession(sessionId, fileCount, totalBytes);
        log.info("Download session started: {} ({} files, {} bytes)", sessionId, fileCount, totalBytes);
        return currentSession;
    }

    public void pauseDownloads() {
        paused = true;
        log.info("Downloads paused");
    }

    public void resumeDownloads() {
        paused = false;
        log.info("Downloads resumed");
    }

    /**
     * The failed list is kept, so retryFailed can still restore those segments after a cancel.
     */
    public void cancelDownloads() {
        cancelled = true;
        activeDownloads.clear();
        log.info("Downloads cancelled");
    }

    /**
     * Ratio of bytes done to total, capped at 1.0; 0 when the total is 0, as for an empty plan.
     */
    public double getProgress() {
        if (totalSize.get() == 0) return 0;
        return Math.min(1.0, (double) totalProgress.get() / totalSize.get());
    }

    public List<DownloadSegment> getActiveDownloads() {
        return List.copyOf(activeDownloads.values());
    }

    public List<DownloadSegment> getFailedDownloads() {
        return List.copyOf(failedDownloads);
    }

    /**
     * Segments return under their url() key, so a retried segment replaces an active one with the
     * same key; the failed list is emptied afterwards.
     */
    public void retryFailed() {
        for (DownloadSegment seg : failedDownloads) {
            activeDownloads.put(seg.url(), seg);
            log.info("Retrying download: {}", seg.url());
        }
        failedDownloads.clear();
    }

    /**
     * Values below 1 are raised to 1.
     */
    public void setMaxConcurrent(int max) {
        maxConcurrent.set(Math.max(1, max));
        log.info("Max concurrent downloads set to {}", maxConcurrent.get());
    }
}
