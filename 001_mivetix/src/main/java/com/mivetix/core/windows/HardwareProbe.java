package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads this machine through the JVM and the environment Windows sets; what neither tells is
 * reported as unknown. Each detect method logs at info level.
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
     * Neither the JVM nor the environment names the graphics adapter, so it is reported unknown
     * and unsupported.
     */
    public GpuInfo detectGpu() {
        GpuInfo gpu = new GpuInfo("unknown", "unknown", "", 0, false);
        log.info("Detected GPU: {}", gpu.name());
        return gpu;
    }

    /**
     * The name is the PROCESSOR_IDENTIFIER Windows sets. Both counts are the processors the JVM
     * sees, since it doesn't tell cores from hardware threads.
     */
    public CpuInfo detectCpu() {
        int processors = Runtime.getRuntime().availableProcessors();
        String name = System.getenv().getOrDefault("PROCESSOR_IDENTIFIER", "unknown");
        CpuInfo cpu = new CpuInfo(name, processors, processors, System.getProperty("os.arch"));
        log.info("Detected CPU: {}", cpu.name());
        return cpu;
    }

    /**
     * Both values are in MB, read from the operating system through the JVM.
     */
    public MemoryInfo detectMemory() {
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        MemoryInfo memory = new MemoryInfo(os.getTotalMemorySize() / (1024 * 1024),
                os.getFreeMemorySize() / (1024 * 1024));
        log.info("Detected memory: {}MB total", memory.totalMB());
        return memory;
    }

    /**
     * One entry per screen; none when the JVM runs without a display.
     */
    public List<DisplayInfo> detectDisplays() {
        List<DisplayInfo> displays = new ArrayList<>();
        if (!GraphicsEnvironment.isHeadless()) {
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                DisplayMode mode = device.getDisplayMode();
                displays.add(new DisplayInfo(mode.getWidth(), mode.getHeight(), mode.getRefreshRate(),
                        device.getIDstring()));
            }
        }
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
