/*
 * Switches the active profile of a ProfileManagerImpl, either to a given profile or to one derived
 * from the current profile with render distance and target fps moved down for latency or up for
 * quality. Derived profiles are registered before activation, because the manager activates by
 * name and ignores names it does not hold.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Auto-optimization engine that adjusts settings based on performance.
 */
public class OptimizationEngine {

    private static final Logger log = LoggerFactory.getLogger(OptimizationEngine.class);

    private final ProfileManagerImpl profileManager;
    /**
     * Only setAdaptiveMode and adaptiveMode() touch it here; the optimize methods run whatever its
     * value.
     */
    private volatile boolean adaptiveMode = true;

    public OptimizationEngine(ProfileManagerImpl profileManager) {
        this.profileManager = profileManager;
    }

    public void applyProfile(PerformanceProfile profile) {
        // A profile never registered with the manager leaves the active profile unchanged, yet the
        // log line is written either way.
        profileManager.setActive(profile.name());
        log.info("Applied optimization profile: {}", profile.name());
    }

    public PerformanceProfile getCurrentProfile() {
        return profileManager.getActive();
    }

    public void setAdaptiveMode(boolean enabled) {
        adaptiveMode = enabled;
        log.info("Adaptive optimization mode: {}", enabled);
    }

    public boolean adaptiveMode() { return adaptiveMode; }

    public void optimizeForLatency() {
        PerformanceProfile current = profileManager.getActive();
        // Render distance drops by 2 but not below 2, fps by 10 but not below 20: 8 and 60 become
        // 6 and 50, while 3 and 25 become 2 and 20.
        PerformanceProfile optimized = current.withRenderDistance(Math.max(2, current.renderDistance() - 2)).withTargetFps(Math.max(20, current.targetFps() - 10));
        // Replaces any existing entry with the derived profile's name.
        profileManager.createCustom(optimized);
        profileManager.setActive(optimized.name());
        log.info("Optimized for latency");
    }

    public void optimizeForQuality() {
        PerformanceProfile current = profileManager.getActive();
        // Render distance grows by 4 up to 32, fps by 30 up to 240: 30 and 220 become 32 and 240.
        PerformanceProfile optimized = current.withRenderDistance(Math.min(32, current.renderDistance() + 4)).withTargetFps(Math.min(240, current.targetFps() + 30));
        profileManager.createCustom(optimized);
        profileManager.setActive(optimized.name());
        log.info("Optimized for quality");
    }

    public PerformanceProfile suggestForHardware(long totalRamMb, int cpuCores, long gpuMemoryMb) {
        if (totalRamMb >= 4096 && cpuCores >= 4) {
            // Each tier needs every threshold of the one below: 16384 MB RAM and 8 cores with 1024
            // MB GPU memory fail the GPU check and get MEDIUM.
            if (totalRamMb >= 8192 && cpuCores >= 6 && gpuMemoryMb >= 2048) {
                if (totalRamMb >= 16384 && cpuCores >= 8) {
                    return PerformanceProfile.ULTRA;
                }
                return PerformanceProfile.HIGH;
            }
            return PerformanceProfile.MEDIUM;
        }
        return PerformanceProfile.LOW;
    }
}
