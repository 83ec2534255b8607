package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Each detect method returns the same fixed values on every call and logs at info level.
 */
public class HardwareProbe {
    public record GpuInfo(String name, String vendor, String driverVersion, long vramMB, boolean supported) {}

    public record CpuInfo(String name, int cores, int logicalProcessors, String architecture) {}

    public record MemoryInfo(long totalMB, long availableMB) {}

    public record DisplayInfo(int width, int height, int refreshRate, String adapterName) {}

    /**
     * displays holds the list detectDisplays built, so changes to that list show through the
     * report.
     */
    public record HardwareReport(GpuInfo gpu, CpuInfo cpu, MemoryInfo memory, List<DisplayInfo> displays) {}

    private static final Logger log = LoggerFactory.getLogger(HardwareProbe.class);

    /**
     * vramMB is in megabytes: 16384 MB is 16 GB.
     */
    public GpuInfo detectGpu() {
        GpuInfo gpu = new GpuInfo("NVIDIA GeForce RTX 4080", "NVIDIA", "546.17", 16384, true);
        log.info("Detected GPU: {}", gpu.name());
        return gpu;
    }

    public CpuInfo detectCpu() {
        CpuInfo cpu = new CpuInfo("Intel Core i9-14900K", 24, 32, "x86_64");
        log.info("Detected CPU: {}", cpu.name());
        return cpu;
    }

    /**
     * Both values are in MB: 32768 total is 32 GB and 24576 available is 24 GB, leaving 8192 MB in
     * use.
     */
    public MemoryInfo detectMemory() {
        MemoryInfo memory = new MemoryInfo(32768, 24576);
        log.info("Detected memory: {}MB total", memory.totalMB());
        return memory;
    }

    public List<DisplayInfo> detectDisplays() {
        List<DisplayInfo> displays = new ArrayList<>();
        displays.add(new DisplayInfo(2560, 1440, 165, "NVIDIA GeForce RTX 4080"));
        displays.add(new DisplayInfo(1920, 1080, 60, "NVIDIA GeForce RTX 4080"));
        log.info("Detected {} displays", displays.size());
        return displays;
    }

    /**
     * Calls the four detectors in order, so each one logs once per report.
     */
    public HardwareReport probeAll() {
        HardwareReport report = new HardwareReport(detectGpu(), detectCpu(), detectMemory(), detectDisplays());
        log.info("Hardware probe complete");
        return report;
    }
}
