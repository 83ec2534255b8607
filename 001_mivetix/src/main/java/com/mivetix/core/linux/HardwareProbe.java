package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Detects Linux hardware information from the kernel's /proc and /sys files.
 */
public class HardwareProbe {

    private static final Logger log = LoggerFactory.getLogger(HardwareProbe.class);

    /**
     * Detects the GPU, CPU and memory.
     * @return hardware report
     */
    public HardwareReport probeAll() {
        // LinuxPlatformService.detectHardware returns it as is.
        GpuInfo gpu = new GpuInfo("unknown", "unknown", "none", false);
        // The first display card the kernel lists: its PCI vendor and device ids, and the driver
        // bound to it. A card with a driver is supported.
        Path card = Path.of("/sys/class/drm/card0/device");
        try {
            String vendorId = Files.readString(card.resolve("vendor")).strip();
            String vendor = switch (vendorId) {
                case "0x10de" -> "NVIDIA";
                case "0x1002" -> "AMD";
                case "0x8086" -> "Intel";
                default -> vendorId;
            };
            String driver = Files.isSymbolicLink(card.resolve("driver"))
                    ? Files.readSymbolicLink(card.resolve("driver")).getFileName().toString() : "none";
            gpu = new GpuInfo(vendor + " " + Files.readString(card.resolve("device")).strip(), vendor, driver,
                    !driver.equals("none"));
        } catch (IOException e) {
            log.info("No display card found: {}", e.getMessage());
        }
        HardwareReport report = new HardwareReport(gpu, detectCpu(), detectMemory());
        log.info("Linux hardware probe complete");
        return report;
    }

    /**
     * Detects CPU information.
     * @return CPU info
     */
    public CpuInfo detectCpu() {
        // The model from /proc/cpuinfo ("model name" on x86, "Model" on ARM boards) and the
        // processors the JVM sees.
        String name = procValue("/proc/cpuinfo", "model name");
        if (name == null) {
            name = Objects.requireNonNullElse(procValue("/proc/cpuinfo", "Model"), "unknown");
        }
        CpuInfo cpu = new CpuInfo(name, Runtime.getRuntime().availableProcessors(), System.getProperty("os.arch"));
        log.info("Detected CPU: {}", cpu.name());
        return cpu;
    }

    /**
     * Detects memory information.
     * @return memory info
     */
    public MemoryInfo detectMemory() {
        // /proc/meminfo gives kB, as in "24683064 kB".
        MemoryInfo mem = new MemoryInfo(kilobytes("MemTotal") / 1024, kilobytes("MemAvailable") / 1024);
        log.info("Detected memory: {}MB total", mem.totalMB());
        return mem;
    }

    private static long kilobytes(String key) {
        String value = procValue("/proc/meminfo", key);
        return value == null ? 0 : Long.parseLong(value.split(" ")[0]);
    }

    /**
     * The value of the first "key : value" line of a /proc file, or null.
     */
    private static String procValue(String file, String key) {
        try (Stream<String> lines = Files.lines(Path.of(file))) {
            return lines.filter(l -> l.startsWith(key) && l.substring(key.length()).strip().startsWith(":"))
                    .map(l -> l.substring(l.indexOf(':') + 1).strip()).findFirst().orElse(null);
        } catch (IOException e) {
            log.warn("Cannot read {}: {}", file, e.getMessage());
            return null;
        }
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
