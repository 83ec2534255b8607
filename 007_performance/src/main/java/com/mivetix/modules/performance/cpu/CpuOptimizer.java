/*
 * Holds thread counts and priorities for render, worker and chunk-loading threads. Thread counts
 * are capped at one fewer than the processor count seen at construction. Setters clamp their input
 * into range, while optimizeForProfile overwrites all four settings at once from the profile's
 * low-end or high-end flags. The class only stores and reports these values.
 */
package com.mivetix.modules.performance.cpu;

import com.mivetix.api.performance.profile.PerformanceProfile;

public final class CpuOptimizer {

    private int threadCount;
    private int renderThreadPriority = 7;
    private int workerThreadPriority = Thread.NORM_PRIORITY;
    private int chunkLoadThreads;
    /**
     * Fixed at construction. Later changes in processor count reach only recommendThreads.
     */
    private final int maxAllowedThreads;

    public CpuOptimizer() {
        int available = Runtime.getRuntime().availableProcessors();
        maxAllowedThreads = Math.max(1, available - 1);

        // On 8 processors: max is 7, threadCount is min(7, max(2, 3)) = 3 and chunkLoadThreads is
        // max(1, 1) = 1. On 1 processor both are 1.
        threadCount = Math.min(maxAllowedThreads, Math.max(2, maxAllowedThreads / 2));
        chunkLoadThreads = Math.max(1, maxAllowedThreads / 4);
    }

    public void setThreadCount(int count) {
        // Clamped to 1..maxAllowedThreads, e.g. 0 becomes 1, and 50 on an 8-processor machine
        // becomes 7.
        this.threadCount = Math.max(1, Math.min(count, maxAllowedThreads));
    }

    public int getThreadCount() { return threadCount; }

    public void setRenderThreadPriority(int priority) {
        // Clamped to the Thread priority range 1..10.
        this.renderThreadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    }

    public int getRenderThreadPriority() { return renderThreadPriority; }

    public void setWorkerThreadPriority(int priority) {
        this.workerThreadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    }

    public int getWorkerThreadPriority() { return workerThreadPriority; }

    public void setChunkLoadThreads(int threads) {
        this.chunkLoadThreads = Math.max(1, Math.min(threads, maxAllowedThreads));
    }

    public int getChunkLoadThreads() { return chunkLoadThreads; }

    public void optimizeForProfile(PerformanceProfile profile) {
        // A null profile throws NullPointerException here. Low-end takes precedence if both flags
        // are set. On 8 processors (max 7) the three branches give threadCount/chunkLoadThreads of
        // 1/1, 7/3 and 3/2.
        if (profile.isLowEnd()) {
            threadCount = Math.max(1, maxAllowedThreads / 4);
            chunkLoadThreads = 1;
            renderThreadPriority = 8;
            workerThreadPriority = Thread.MIN_PRIORITY + 2;
        } else if (profile.isHighEnd()) {
            threadCount = maxAllowedThreads;
            chunkLoadThreads = Math.min(maxAllowedThreads, Math.max(2, maxAllowedThreads / 2));
            renderThreadPriority = 6;
            workerThreadPriority = Thread.NORM_PRIORITY;
        } else {
            threadCount = Math.min(maxAllowedThreads, Math.max(2, maxAllowedThreads / 2));
            chunkLoadThreads = Math.max(1, maxAllowedThreads / 3);
            renderThreadPriority = 7;
            workerThreadPriority = Thread.NORM_PRIORITY;
        }
    }

    public int getMaxAllowedThreads() { return maxAllowedThreads; }

    /**
     * Reads the processor count afresh and ignores maxAllowedThreads: 2 gives 1, 4 gives 2, 6
     * gives 3 and 16 gives 14.
     */
    public int recommendThreads() {
        int available = Runtime.getRuntime().availableProcessors();
        if (available <= 2) return 1;
        if (available <= 4) return 2;
        if (available <= 8) return available / 2;
        return available - 2;
    }

    public String getThreadConfigSummary() {
        return String.format("Threads: render=%d, workers=%d, chunks=%d (max=%d, priority=%d/%d)",
            threadCount, threadCount, chunkLoadThreads, maxAllowedThreads,
            renderThreadPriority, workerThreadPriority);
    }
}
