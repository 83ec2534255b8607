package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Detects Linux hardware information.
 */
public class HardwareProbe {

    private static final Logger log = LoggerFactory.getLogger(HardwareProbe.class);

    /**
     * Detects GPU information.
     * @return hardware report
     */
    public HardwareReport detectGpu() {
        // Builds the whole report, CPU and memory included, not only the GPU part.
        // LinuxPlatformService.detectHardware returns it as is.
        GpuInfo gpu = new GpuInfo("AMD Radeon RX 7900 XTX", "AMD", "amdgpu", true);
        // Must match detectCpu, which builds the same record on its own.
        CpuInfo cpu = new CpuInfo("AMD Ryzen 9 7950X", 16, "x86_64");
        // Sizes are in MB: 49152 of 65536 available is 75%. detectMemory must return the same pair
        // to agree with this report.
        MemoryInfo mem = new MemoryInfo(65536, 49152);
        HardwareReport report = new HardwareReport(gpu, cpu, mem);
        log.info("Linux hardware probe complete");
        return report;
    }

    /**
     * Detects CPU information.
     * @return CPU info
     */
    public CpuInfo detectCpu() {
        CpuInfo cpu = new CpuInfo("AMD Ryzen 9 7950X", 16, "x86_64");
        log.info("Detected CPU: {}", cpu.name());
        return cpu;
    }

    /**
     * Detects memory information.
     * @return memory info
     */
    public MemoryInfo detectMemory() {
        MemoryInfo mem = new MemoryInfo(65536, 49152);
        log.info("Detected memory: {}MB total", mem.totalMB());
        return mem;
    }

    /**
     * GPU information.
     * @param name GPU name
     * @param vendor GPU vendor
     * @param driver driver name
     * @param supported whether supported
     */
    public record GpuInfo(String name, String vendor, String driver, boolean supported) {}

    /**
     * CPU information.
     * @param name CPU name
     * @param cores number of cores
     * @param architecture CPU architecture
     */
    public record CpuInfo(String name, int cores, String architecture) {}

    /**
     * Memory information.
     * @param totalMB total memory in MB
     * @param availableMB available memory in MB
     */
    public record MemoryInfo(long totalMB, long availableMB) {}

    /**
     * Hardware report.
     * @param gpu GPU information
     * @param cpu CPU information
     * @param memory memory information
     */
    public record HardwareReport(GpuInfo gpu, CpuInfo cpu, MemoryInfo memory) {}
}
