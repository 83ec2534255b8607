package com.mivetix.api.performance.hardware;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * What the machine the client runs on has. Memory figures are in MB. The GPU fields can only be
 * read from a graphics context, which the renderer owns, so {@link #detect()} reports the GPU as
 * "Unknown" with 0 MB; an OpenGL version of "Unknown" means it was not read.
 */
public record HardwareInfo(String cpuName, int cpuCores, long totalRamMb, String gpuName,
                           String gpuVendor, long gpuMemoryMb, boolean hasDedicatedGpu,
                           String openGlVersion, String osName, String osArch, String javaVersion) {

    private static final String UNKNOWN = "Unknown";

    /** Under 4 GB of RAM or under 4 cores. */
    public boolean isLowEnd() {
        return totalRamMb < 4 * 1024 || cpuCores < 4;
    }

    /** 16 GB of RAM, 6 cores and a dedicated GPU with 4 GB or more. */
    public boolean isHighEnd() {
        return totalRamMb >= 16 * 1024 && cpuCores >= 6 && hasDedicatedGpu && gpuMemoryMb >= 4096;
    }

    /** Reads this machine's processor, memory, operating system and Java version. */
    public static HardwareInfo detect() {
        long ramMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
            ramMb = os.getTotalMemorySize() / (1024 * 1024);
        }
        return new HardwareInfo(readCpuName(), Runtime.getRuntime().availableProcessors(), ramMb,
                UNKNOWN, UNKNOWN, 0, false, UNKNOWN, System.getProperty("os.name", UNKNOWN),
                System.getProperty("os.arch", UNKNOWN), System.getProperty("java.version", UNKNOWN));
    }

    private static String readCpuName() {
        String windows = System.getenv("PROCESSOR_IDENTIFIER");
        if (windows != null && !windows.isBlank()) return windows.trim();
        Path cpuInfo = Path.of("/proc/cpuinfo");
        if (Files.isReadable(cpuInfo)) {
            try (Stream<String> lines = Files.lines(cpuInfo)) {
                String model = lines.filter(l -> l.startsWith("model name") || l.startsWith("Model"))
                        .map(l -> l.substring(l.indexOf(':') + 1).trim())
                        .filter(s -> !s.isEmpty()).findFirst().orElse(null);
                if (model != null) return model;
            } catch (IOException | java.io.UncheckedIOException ignored) {
                // falls back to the architecture below
            }
        }
        return System.getProperty("os.arch", UNKNOWN);
    }
}
