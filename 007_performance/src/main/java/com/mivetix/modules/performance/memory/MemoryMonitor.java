package com.mivetix.modules.performance.memory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors heap memory usage, GC activity, and allocation patterns.
 * <p>
 * Each call to {@link #recordSample()} builds a continuous picture of memory
 * consumption and allocation rate; GC frequency/duration is read from the
 * garbage collector MXBeans. It provides a historical graph (circular buffer)
 * of usage for visualization.
 */
public final class MemoryMonitor {

    /**
     * Ring buffer capacity. The 601st sample overwrites the oldest one.
     */
    private static final int SAMPLE_COUNT = 600;

    private final Runtime runtime;
    private final List<GarbageCollectorMXBean> gcBeans;

    // Historical data
    private final double[] heapSamples;
    private final double[] allocationRateSamples; // MB/s

    // State tracking
    private int sampleIndex;
    /**
     * Counts up to SAMPLE_COUNT and then stays there, so it also gives the number of valid
     * entries.
     */
    private int totalSamples;
    private long previousTotalGcCount;
    private long previousTotalGcTimeMs;
    private long lastHeapUsed;
    private long lastSampleTimeNs;

    public MemoryMonitor() {
        this.runtime = Runtime.getRuntime();
        this.gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        this.heapSamples = new double[SAMPLE_COUNT];
        this.allocationRateSamples = new double[SAMPLE_COUNT];
        this.sampleIndex = 0;
        this.totalSamples = 0;
        this.previousTotalGcCount = getTotalGcCountRaw();
        this.previousTotalGcTimeMs = getTotalGcTimeMsRaw();
        // The first recordSample measures its heap and time deltas from construction.
        this.lastHeapUsed = runtime.totalMemory() - runtime.freeMemory();
        this.lastSampleTimeNs = System.nanoTime();
    }

    /**
     * Record a sample of current memory state.
     * <p>
     * Computes allocation rate by comparing heap usage deltas over time.
     */
    public void recordSample() {
        long currentTimeNs = System.nanoTime();
        long currentHeapUsed = runtime.totalMemory() - runtime.freeMemory();

        // Record heap sample in MB
        double usedMb = currentHeapUsed / (1024.0 * 1024.0);
        heapSamples[sampleIndex] = usedMb;

        // Calculate allocation rate (bytes per second, then converted to MB/s)
        double deltaTimeSec = (currentTimeNs - lastSampleTimeNs) / 1_000_000_000.0;
        // Intervals of 1 ms or less record a rate of 0. This avoids huge rates from a tiny
        // denominator.
        if (deltaTimeSec > 0.001) {
            // Heap grew since last sample -> allocated more
            // Heap shrank -> GC happened, some freed
            double deltaBytes = currentHeapUsed - lastHeapUsed;
            // A sample spanning a collection reports 0 allocation, so allocation during that
            // interval is undercounted.
            if (deltaBytes < 0) {
                // GC freed memory -- we don't count GC-reported frees as allocations,
                // but we also can't see how much was freed. Use 0 contribution to
                // allocation rate in that case (conservative).
                deltaBytes = 0;
            }
            // For example, 50 MB of growth over 0.5 s gives 100 MB/s.
            double rate = (deltaBytes / (1024.0 * 1024.0)) / deltaTimeSec;
            allocationRateSamples[sampleIndex] = Math.max(0, rate);
        } else {
            allocationRateSamples[sampleIndex] = 0;
        }

        lastHeapUsed = currentHeapUsed;
        lastSampleTimeNs = currentTimeNs;

        // Points at the next slot to write. It wraps to 0 after slot 599.
        sampleIndex = (sampleIndex + 1) % SAMPLE_COUNT;
        if (totalSamples < SAMPLE_COUNT) {
            totalSamples++;
        }
    }

    /**
     * Returns current heap usage in megabytes.
     */
    public double getHeapUsedMb() {
        long used = runtime.totalMemory() - runtime.freeMemory();
        return used / (1024.0 * 1024.0);
    }

    /**
     * Returns maximum heap size in megabytes.
     */
    public double getHeapMaxMb() {
        return runtime.maxMemory() / (1024.0 * 1024.0);
    }

    /**
     * Returns current total committed heap in megabytes.
     */
    public double getHeapCommittedMb() {
        return runtime.totalMemory() / (1024.0 * 1024.0);
    }

    /**
     * Returns total number of GC collections since JVM start.
     */
    public long getGcCount() {
        return getTotalGcCountRaw();
    }

    /**
     * Returns total time spent in GC since JVM start, in milliseconds.
     */
    public long getGcTimeMs() {
        return getTotalGcTimeMsRaw();
    }

    /**
     * Returns the average allocation rate in MB/s over the recent sample window.
     */
    public double getAllocationRateMbPerSec() {
        if (totalSamples == 0) {
            return 0.0;
        }

        // Average over the most recent 10 samples (or all samples if fewer)
        double sum = 0;
        int count = 0;
        int idx = sampleIndex;
        // Walks backwards from the newest sample. Adding SAMPLE_COUNT keeps the modulo
        // non-negative.
        int recent = Math.min(totalSamples, 10);

        for (int i = 0; i < recent; i++) {
            idx = (idx - 1 + SAMPLE_COUNT) % SAMPLE_COUNT;
            sum += allocationRateSamples[idx];
            count++;
        }

        return count > 0 ? sum / count : 0.0;
    }

    /**
     * Returns historical heap usage samples for graphing, oldest first.
     *
     * @return copy of the heap sample array (MB), up to SAMPLE_COUNT entries
     */
    public double[] getUsageGraph() {
        if (totalSamples == 0) {
            return new double[0];
        }

        double[] result = new double[totalSamples];
        // Read from the circular buffer in chronological order
        // sampleIndex points to the next write position (oldest data start)
        for (int i = 0; i < totalSamples; i++) {
            // Before the buffer wraps, totalSamples equals sampleIndex, so reading starts at 0.
            // Once full, it starts at sampleIndex, the oldest slot.
            int idx = (sampleIndex - totalSamples + i + SAMPLE_COUNT) % SAMPLE_COUNT;
            result[i] = heapSamples[idx];
        }
        return result;
    }

    /**
     * Returns historical allocation rate samples for graphing, oldest first.
     *
     * @return copy of the allocation rate sample array (MB/s)
     */
    public double[] getAllocationGraph() {
        if (totalSamples == 0) {
            return new double[0];
        }

        double[] result = new double[totalSamples];
        for (int i = 0; i < totalSamples; i++) {
            int idx = (sampleIndex - totalSamples + i + SAMPLE_COUNT) % SAMPLE_COUNT;
            result[i] = allocationRateSamples[idx];
        }
        return result;
    }

    /**
     * Returns the heap usage as a percentage of max (0-100).
     */
    public double getHeapUsagePercent() {
        double max = getHeapMaxMb();
        if (max <= 0) {
            return 0.0;
        }
        // If the heap has no limit, Runtime.maxMemory returns Long.MAX_VALUE and this percentage
        // is close to 0.
        return (getHeapUsedMb() / max) * 100.0;
    }

    /**
     * Generate a memory snapshot for logging or exporting.
     */
    public MemorySnapshot takeSnapshot() {
        return new MemorySnapshot(
                getHeapUsedMb(),
                getHeapMaxMb(),
                getHeapCommittedMb(),
                getHeapUsagePercent(),
                getGcCount(),
                getGcTimeMs(),
                getAllocationRateMbPerSec()
        );
    }

    private long getTotalGcCountRaw() {
        long total = 0;
        for (GarbageCollectorMXBean bean : gcBeans) {
            long count = bean.getCollectionCount();
            if (count > 0) {
                total += count;
            }
        }
        return total;
    }

    private long getTotalGcTimeMsRaw() {
        long total = 0;
        for (GarbageCollectorMXBean bean : gcBeans) {
            long time = bean.getCollectionTime();
            if (time > 0) {
                total += time;
            }
        }
        return total;
    }

    /**
     * Returns the list of all GC bean names for diagnostics.
     */
    public List<String> getGcNames() {
        List<String> names = new ArrayList<>();
        for (GarbageCollectorMXBean bean : gcBeans) {
            names.add(bean.getName());
        }
        return names;
    }

    /**
     * Immutable snapshot of memory state at a point in time.
     */
    public static final class MemorySnapshot {
        public final double heapUsedMb;
        public final double heapMaxMb;
        public final double heapCommittedMb;
        public final double usagePercent;
        public final long gcCount;
        public final long gcTimeMs;
        public final double allocationRateMbPerSec;

        MemorySnapshot(double heapUsedMb, double heapMaxMb, double heapCommittedMb,
                       double usagePercent, long gcCount, long gcTimeMs, double allocRate) {
            this.heapUsedMb = heapUsedMb;
            this.heapMaxMb = heapMaxMb;
            this.heapCommittedMb = heapCommittedMb;
            this.usagePercent = usagePercent;
            this.gcCount = gcCount;
            this.gcTimeMs = gcTimeMs;
            this.allocationRateMbPerSec = allocRate;
        }

        @Override
        public String toString() {
            return String.format(
                "Memory[used=%.1fMB, max=%.1fMB, %.1f%%, GCs=%d, time=%dms, alloc=%.2fMB/s]",
                heapUsedMb, heapMaxMb, usagePercent, gcCount, gcTimeMs, allocationRateMbPerSec);
        }
    }

    @Override
    public String toString() {
        // Reads live values on every call, so two calls can print different numbers.
        return takeSnapshot().toString();
    }
}
