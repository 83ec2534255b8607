package com.mivetix.core.aiperformance;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Reads this machine's hardware: processors, memory and system, as the JVM reports them.
 */
public class HardwareAnalyzer {

    /**
     * Physical memory sizes are -1 where the JVM does not report them.
     */
    public record HardwareProfile(int cpuCores, long maxHeapBytes, long usedHeapBytes, long totalMemoryBytes,
                                  String osName, String arch) {}

    public HardwareProfile analyze() {
        Runtime runtime = Runtime.getRuntime();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        long totalMemory = os instanceof com.sun.management.OperatingSystemMXBean system
                ? system.getTotalMemorySize() : -1;
        return new HardwareProfile(runtime.availableProcessors(), runtime.maxMemory(),
                runtime.totalMemory() - runtime.freeMemory(), totalMemory, os.getName(), os.getArch());
    }
}
