/*
 * Holds performance profiles by name: six presets registered at construction plus any the caller
 * adds. One entry is the active profile, tracked by name and starting at MEDIUM. suggestProfile
 * picks a preset tier from RAM, core count and GPU data, then moves its target FPS toward the
 * requested rate. Nothing here is synchronized, so callers on several threads must coordinate.
 */
package com.mivetix.modules.performance.profile;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.api.performance.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ProfileManagerImpl implements ProfileManager {

    /**
     * Insertion order is kept, so getAll lists the presets first in tier order, then custom
     * profiles in the order they were added.
     */
    private final Map<String, PerformanceProfile> profiles = new LinkedHashMap<>();
    private String activeProfileName;

    public ProfileManagerImpl() {
        registerPreset(PerformanceProfile.ULTRA_LOW);
        registerPreset(PerformanceProfile.LOW);
        registerPreset(PerformanceProfile.MEDIUM);
        registerPreset(PerformanceProfile.HIGH);
        registerPreset(PerformanceProfile.ULTRA);
        registerPreset(PerformanceProfile.CUSTOM);
        this.activeProfileName = PerformanceProfile.MEDIUM.name();
    }

    private void registerPreset(PerformanceProfile profile) {
        profiles.put(profile.name(), profile);
    }

    public Optional<PerformanceProfile> getProfile(String name) {
        return Optional.ofNullable(profiles.get(name));
    }

    public void setActive(String name) {
        if (profiles.containsKey(name)) {
            this.activeProfileName = name;
        } else {
            // An unknown name leaves the previous active profile in place.
            throw new IllegalArgumentException("Profile not found: " + name);
        }
    }

    public PerformanceProfile getActive() {
        // Returns MEDIUM when there is no entry under the active name.
        return profiles.getOrDefault(activeProfileName, PerformanceProfile.MEDIUM);
    }

    public List<PerformanceProfile> getAll() {
        // A copy, so callers can change the list without touching the registry.
        return new ArrayList<>(profiles.values());
    }

    public void createCustom(PerformanceProfile profile) {
        // A profile whose name matches an existing entry, preset or not, replaces it.
        profiles.put(profile.name(), profile);
    }

    /**
     * The name must not be null, since equals is called on it.
     */
    public boolean deleteCustom(String name) {
        // Cannot delete presets
        if (name.equals(PerformanceProfile.ULTRA_LOW.name()) ||
            name.equals(PerformanceProfile.LOW.name()) ||
            name.equals(PerformanceProfile.MEDIUM.name()) ||
            name.equals(PerformanceProfile.HIGH.name()) ||
            name.equals(PerformanceProfile.ULTRA.name())) {
            return false;
        }
        // If active is being deleted, revert to MEDIUM
        if (activeProfileName.equals(name)) {
            // Resetting first keeps getActive and getActiveProfileName pointing at a profile that
            // exists.
            activeProfileName = PerformanceProfile.MEDIUM.name();
        }
        return profiles.remove(name) != null;
    }

    public PerformanceProfile suggestProfile(HardwareInfo info, int desiredFps) {
        // Basic suggestion based on hardware
        if (info.totalRamMb() < 4096 || info.cpuCores() < 4) {
            return matchFps(PerformanceProfile.ULTRA_LOW, desiredFps);
        }

        boolean hasDedicatedGpu = info.hasDedicatedGpu();
        long ram = info.totalRamMb();
        int cores = info.cpuCores();
        long vram = info.gpuMemoryMb();

        // The tiers are checked from the highest down and the first match wins. For example 16384
        // MB RAM, 6 cores, a dedicated GPU and 4096 MB VRAM fails ULTRA on cores and matches HIGH.
        // Machines without a dedicated GPU fall through to LOW.
        if (ram >= 16384 && cores >= 8 && hasDedicatedGpu && vram >= 8192) {
            return matchFps(PerformanceProfile.ULTRA, desiredFps);
        }
        if (ram >= 16384 && cores >= 6 && hasDedicatedGpu && vram >= 4096) {
            return matchFps(PerformanceProfile.HIGH, desiredFps);
        }
        if (ram >= 8192 && cores >= 4 && hasDedicatedGpu && vram >= 2048) {
            return matchFps(PerformanceProfile.MEDIUM, desiredFps);
        }
        if (ram >= 4096 && cores >= 4) {
            return matchFps(PerformanceProfile.LOW, desiredFps);
        }

        return matchFps(PerformanceProfile.ULTRA_LOW, desiredFps);
    }

    private PerformanceProfile matchFps(PerformanceProfile base, int desiredFps) {
        // Clamp the desired FPS between the preset's target and max FPS
        int adjustedFps = Math.max(base.targetFps(), Math.min(desiredFps, base.maxFps()));
        return base.withTargetFps(adjustedFps);
    }

    public String getActiveProfileName() {
        return activeProfileName;
    }
}
