package com.mivetix.modules.performance.hardware;

import com.mivetix.api.performance.hardware.HardwareInfo;

/**
 * Detects system hardware information and provides optimization recommendations.
 * <p>
 * Detection is delegated to {@link HardwareInfo#detect()} and the result is cached.
 */
public final class HardwareDetector {

    /**
     * Null until the first detect() call and again after clearCache(). Every getter below goes
     * through detect(), so any getter can trigger detection.
     */
    private HardwareInfo cachedInfo;

    public HardwareDetector() {}

    /**
     * Detect current hardware and return a {@link HardwareInfo} record.
     *
     * @return hardware info (cached on first call)
     */
    public HardwareInfo detect() {
        // Detection runs at most once between clearCache() calls. Later calls return the same
        // object, even if the hardware changed.
        if (cachedInfo == null) {
            cachedInfo = HardwareInfo.detect();
        }
        return cachedInfo;
    }

    /**
     * Get the CPU name.
     *
     * @return CPU model string
     */
    public String getCpuName() {
        return detect().cpuName();
    }

    /**
     * Get the GPU name.
     *
     * @return GPU model string
     */
    public String getGpuName() {
        return detect().gpuName();
    }

    /**
     * Get total available system RAM in megabytes.
     *
     * @return total physical RAM in MB
     */
    public long getAvailableRam() {
        return detect().totalRamMb();
    }

    /**
     * Get the number of CPU cores.
     *
     * @return number of available CPU cores
     */
    public int getCpuCores() {
        return detect().cpuCores();
    }

    /**
     * Recommend optimization settings based on the detected hardware.
     * <p>
     * This analyzes the hardware profile and returns a plain-text recommendation
     * describing ideal initialization-time settings (render distance, performance profile,
     * memory allocation hints, etc.).
     *
     * @param info hardware info from {@link #detect()}
     * @return multi-line recommendation string
     */
    public String recommendSettings(HardwareInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("Hardware Analysis for ").append(info.cpuName()).append("\n");
        sb.append("Cores: ").append(info.cpuCores()).append(", RAM: ").append(info.totalRamMb()).append("MB\n");

        // The two classes cannot overlap. High-end needs at least 16384 MB and 6 cores, while
        // low-end applies below 4096 MB or below 4 cores. Everything in between is mid-range.
        if (isLowEnd(info)) {
            sb.append("Classification: LOW-END\n");
            sb.append("Recommendations:\n");
            sb.append("  - Use Ultra Low or Low performance profile\n");
            sb.append("  - Set render distance to 2-4 chunks\n");
            sb.append("  - Disable shadows and clouds\n");
            sb.append("  - Set particles multiplier to 0.1-0.3\n");
            sb.append("  - Disable anti-aliasing\n");
            sb.append("  - Target 20-30 FPS\n");
            sb.append("  - Close background applications\n");
            sb.append("  - Allocate at most 2GB RAM to Java heap\n");
        } else if (isHighEnd(info)) {
            sb.append("Classification: HIGH-END\n");
            sb.append("Recommendations:\n");
            sb.append("  - Use High or Ultra performance profile\n");
            sb.append("  - Set render distance to 16-24 chunks\n");
            sb.append("  - Enable max shadow quality\n");
            sb.append("  - Enable particles at 1.0 multiplier\n");
            sb.append("  - Enable anti-aliasing 8x if supported\n");
            sb.append("  - Target 120-240 FPS\n");
            sb.append("  - Enable V-Sync for smooth experience\n");
            sb.append("  - Allocate 4-8GB RAM to Java heap\n");
        } else {
            sb.append("Classification: MID-RANGE\n");
            sb.append("Recommendations:\n");
            sb.append("  - Use Medium or High performance profile\n");
            sb.append("  - Set render distance to 8-12 chunks\n");
            sb.append("  - Enable shadow quality level 1-2\n");
            sb.append("  - Set particles multiplier to 0.6-0.8\n");
            sb.append("  - Enable anti-aliasing 2x-4x\n");
            sb.append("  - Target 60-120 FPS\n");
            sb.append("  - Consider V-Sync for tear-free display\n");
            sb.append("  - Allocate 3-4GB RAM to Java heap\n");
        }

        // GPU-specific suggestions
        if (info.gpuVendor().equals("NVIDIA")) {
            sb.append("NVIDIA GPU detected: Use threaded optimizations\n");
        } else if (info.gpuVendor().equals("Intel") || info.gpuVendor().equals("AMD")) {
            sb.append("Integrated GPU detected: Reduce texture quality and shadows\n");
        }

        // RAM warning
        if (info.totalRamMb() < 8 * 1024) {
            sb.append("Low system RAM: Close other applications while playing\n");
        }

        // Removes the trailing newline left by the last appended line.
        return sb.toString().trim();
    }

    /**
     * Check if the hardware is classified as low-end.
     *
     * @param info hardware info
     * @return true if low-end
     */
    public boolean isLowEnd(HardwareInfo info) {
        // 4 * 1024 = 4096 MB. Either condition alone is enough, so 32768 MB with 2 cores is still
        // low-end.
        return info.totalRamMb() < 4 * 1024 || info.cpuCores() < 4;
    }

    /**
     * Check if the hardware is classified as high-end.
     *
     * @param info hardware info
     * @return true if high-end
     */
    public boolean isHighEnd(HardwareInfo info) {
        // All four conditions must hold. For example, 16384 MB RAM, 8 cores and a dedicated GPU
        // with 2048 MB of memory stays mid-range.
        return info.totalRamMb() >= 16 * 1024
                && info.cpuCores() >= 6
                && info.hasDedicatedGpu()
                && info.gpuMemoryMb() >= 4096;
    }

    /**
     * Clear the cached hardware info so the next call re-detects.
     */
    public void clearCache() {
        cachedInfo = null;
    }

    /**
     * Check if the cached hardware info is available.
     *
     * @return true if hardware has been detected
     */
    public boolean isCacheValid() {
        return cachedInfo != null;
    }
}
