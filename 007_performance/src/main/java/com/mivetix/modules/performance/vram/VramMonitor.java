package com.mivetix.modules.performance.vram;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VRAM (video RAM) monitor with per-resource allocation tracking.
 *
 * VRAM monitoring tracks GPU-specific resources such as textures, vertex
 * buffers, and framebuffers. Allocations are tracked manually via
 * trackAllocation/trackDeallocation calls from the rendering pipeline.
 */
public final class VramMonitor {

    private static final int HISTORY_SIZE = 60;

    // Total VRAM available in MB. Defaults to a 2GB estimate.
    // Can be updated via setTotalMb.
    private long totalMb;

    // Current allocated VRAM in bytes, tracked manually
    private long allocatedBytes;

    // Breakdown of allocations by resource label/category
    private final Map<String, Long> allocations = new ConcurrentHashMap<>();

    // Ring buffer for usage history (in MB)
    private final double[] history = new double[HISTORY_SIZE];
    private int historyIndex;
    private int historyCount;

    private long frameCount;

    public VramMonitor(long totalMb) {
        // Zero or negative totals fall back to the 2048 MB default.
        this.totalMb = totalMb > 0 ? totalMb : 2048;
        this.allocatedBytes = 0;
    }

    public VramMonitor() {
        this(2048);
    }

    /**
     * Called once per frame to record a usage sample into the history ring buffer.
     */
    public void recordFrame() {
        frameCount++;
        if (historyCount < HISTORY_SIZE) {
            historyCount++;
        }
        history[historyIndex] = getAllocatedMb();
        historyIndex = (historyIndex + 1) % HISTORY_SIZE;
    }

    /**
     * Returns the currently allocated VRAM in megabytes.
     */
    public long getUsedMb() {
        // Integer division truncates to whole MB: 1,572,864 bytes (1.5 MB) reports 1, so history,
        // percent and free space all use truncated values.
        return allocatedBytes / (1024 * 1024);
    }

    /**
     * Returns the estimated free VRAM in megabytes.
     */
    public long getFreeMb() {
        long used = getUsedMb();
        // Clamped to 0 when tracked usage exceeds the configured total.
        return totalMb > used ? totalMb - used : 0;
    }

    /**
     * Returns the total VRAM in megabytes.
     */
    public long getTotalMb() {
        return totalMb;
    }

    /**
     * Returns the VRAM usage as a percentage of total VRAM (0-100).
     */
    public double getUsagePercent() {
        if (totalMb <= 0) return 0.0;
        // Exceeds 100 when tracked usage passes totalMb.
        return (double) getUsedMb() / totalMb * 100.0;
    }

    /**
     * Returns the VRAM usage history ring buffer values in MB.
     */
    public double[] getHistory() {
        if (historyCount == 0) return new double[0];
        double[] result = new double[historyCount];
        for (int i = 0; i < historyCount; i++) {
            // Walks from the oldest sample to the newest; adding HISTORY_SIZE keeps the dividend
            // non-negative. With historyIndex 2 and a full buffer of 60, i = 0 reads slot (2 - 60
            // + 0 + 60) % 60 = 2, the oldest sample.
            int idx = (historyIndex - historyCount + i + HISTORY_SIZE) % HISTORY_SIZE;
            result[i] = history[idx];
        }
        return result;
    }

    /**
     * Track an allocation in bytes. Call this when creating a texture, buffer, etc.
     *
     * @param bytes Number of bytes allocated on the GPU.
     * @param label Human-readable label for the resource (e.g. "mcmap_texture", "vbo_entity").
     */
    public void trackAllocation(long bytes, String label) {
        if (bytes <= 0) return;
        synchronized (this) {
            allocatedBytes += bytes;
            // A null label throws NullPointerException from ConcurrentHashMap, after
            // allocatedBytes has already been increased.
            allocations.merge(label, bytes, Long::sum);
        }
    }

    /**
     * Track a deallocation in bytes. Call this when deleting a texture, buffer, etc.
     *
     * @param bytes Number of bytes freed on the GPU.
     */
    public void trackDeallocation(long bytes) {
        if (bytes <= 0) return;
        synchronized (this) {
            // Freeing more than was tracked clamps the total at 0; per-label counts are left
            // unchanged by this overload.
            allocatedBytes = Math.max(0, allocatedBytes - bytes);
        }
    }

    /**
     * Track a deallocation, also removing the bytes from the given label's allocation count.
     *
     * @param bytes Number of bytes freed on the GPU.
     * @param label Label for the resource being freed.
     */
    public void trackDeallocation(long bytes, String label) {
        if (bytes <= 0) return;
        synchronized (this) {
            allocatedBytes = Math.max(0, allocatedBytes - bytes);
            // An unknown label is ignored, and a label freed to zero keeps its entry at 0 rather
            // than being removed. ConcurrentHashMap rejects a null label with
            // NullPointerException.
            allocations.computeIfPresent(label, (k, v) -> Math.max(0, v - bytes));
        }
    }

    /**
     * Returns a map of allocation labels to byte counts.
     */
    public Map<String, Long> getBreakdown() {
        // The copy keeps the iteration order of the ConcurrentHashMap, not insertion order.
        return new LinkedHashMap<>(allocations);
    }

    /**
     * Returns the total tracked allocation in megabytes.
     */
    public long getAllocatedMb() {
        return getUsedMb();
    }

    /**
     * Returns the tracked frame count.
     */
    public long getFrameCount() {
        return frameCount;
    }

    /**
     * Updates the total VRAM available, replacing the default 2GB estimate.
     */
    public void setTotalMb(long totalMb) {
        this.totalMb = totalMb > 0 ? totalMb : 2048;
    }

    /**
     * Resets all tracked allocations and history.
     */
    public void reset() {
        synchronized (this) {
            allocatedBytes = 0;
            allocations.clear();
        }
        for (int i = 0; i < history.length; i++) {
            history[i] = 0;
        }
        historyIndex = 0;
        historyCount = 0;
        frameCount = 0;
    }

    /**
     * Returns a formatted one-line status string for display.
     */
    public String statusLine() {
        return String.format("VRAM: %d/%dMB (%.1f%%)",
                getUsedMb(), totalMb, getUsagePercent());
    }
}
