/*
 * Reads memory, processor, load and thread figures from the JVM's management beans, fetched once
 * at construction, converting bytes to whole megabytes. snapshot gathers the readings into one
 * record, adding free and total heap from Runtime.
 */
package com.mivetix.core.performance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

/**
 * Monitors system resource usage (CPU, memory, threads).
 */
public class ResourceMonitor {

    private static final Logger log = LoggerFactory.getLogger(ResourceMonitor.class);

    private final MemoryMXBean memoryBean;
    private final OperatingSystemMXBean osBean;
    private final ThreadMXBean threadBean;

    public ResourceMonitor() {
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.osBean = ManagementFactory.getOperatingSystemMXBean();
        this.threadBean = ManagementFactory.getThreadMXBean();
    }

    public long usedMemoryMb() {
        // Heap plus non-heap, so larger than the heap-only base of memoryUsagePercent; division
        // rounds down to whole MB.
        return (memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed()) / (1024 * 1024);
    }

    public long maxMemoryMb() {
        // getMax gives -1 when no heap limit is defined, which this division turns into 0.
        return memoryBean.getHeapMemoryUsage().getMax() / (1024 * 1024);
    }

    public double memoryUsagePercent() {
        long max = maxMemoryMb();
        // Heap use is cut to whole MB before scaling: 511.9 MB of 1024 gives 511 * 100.0 / 1024,
        // about 49.9; a max of 0 returns 0.0.
        return max > 0 ? (memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024) * 100.0 / max) : 0.0;
    }

    public int availableProcessors() {
        return osBean.getAvailableProcessors();
    }

    public double systemLoadAvg() {
        // Negative when the platform cannot supply a load average.
        return osBean.getSystemLoadAverage();
    }

    public int threadCount() {
        return threadBean.getThreadCount();
    }

    public long cpuTimeNanos() {
        // The process CPU time getter exists only on the com.sun.management extension of the bean;
        // any other bean yields -1.
        long self = osBean instanceof com.sun.management.OperatingSystemMXBean os ? os.getProcessCpuTime() : -1;
        // CPU time of this whole process, all threads. -1, returned when CPU time measurement is
        // unsupported, is clamped to 0.
        return self > 0 ? self : 0L;
    }

    public ResourceSnapshot snapshot() {
        ResourceSnapshot snap = new ResourceSnapshot(
            usedMemoryMb(),
            maxMemoryMb(),
            memoryUsagePercent(),
            availableProcessors(),
            systemLoadAvg(),
            threadCount(),
            Runtime.getRuntime().freeMemory() / (1024 * 1024),
            Runtime.getRuntime().totalMemory() / (1024 * 1024)
        );
        log.debug("Resource snapshot: {}MB used / {}MB max, {} threads", snap.usedMemory(), snap.maxMemory(), snap.threadCount());
        return snap;
    }

    public record ResourceSnapshot(
        long usedMemory,
        long maxMemory,
        double memoryPercent,
        int processors,
        double systemLoad,
        int threadCount,
        long freeMemory,
        long totalMemory
    ) {
        /**
         * Strictly above 85, so exactly 85.0 percent of heap is not constrained.
         */
        public boolean isMemoryConstrained() { return memoryPercent > 85.0; }
    }
}
