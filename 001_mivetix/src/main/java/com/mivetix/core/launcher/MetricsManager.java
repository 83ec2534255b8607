package com.mivetix.core.launcher;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the launch metrics: the summed launch time and the memory of the latest launch.
 */
public class MetricsManager {

    private final AtomicLong totalLaunchTimeMs = new AtomicLong();
    private final AtomicLong lastMemoryMB = new AtomicLong();

    public void recordLaunchTime(long launchTimeMs) {
        totalLaunchTimeMs.addAndGet(launchTimeMs);
    }

    public void recordMemoryUsage(long memoryMB) {
        lastMemoryMB.set(memoryMB);
    }
}
