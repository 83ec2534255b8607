/*
 * Keeps a name-keyed registry of performance profiles, seeded with five built-in tiers, and the
 * one profile currently active. Profiles are added, replaced, looked up and activated by name, and
 * deleted only when the name is not reserved; suggestProfile picks a built-in tier from hardware
 * and a target frame rate.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.api.performance.profile.ProfileManager;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages performance profiles (built-in and custom).
 */
public class ProfileManagerImpl implements ProfileManager {

    private static final Logger log = LoggerFactory.getLogger(ProfileManagerImpl.class);

    /**
     * ConcurrentHashMap rejects null keys, so a null name passed to getProfile or setActive throws
     * instead of returning empty or doing nothing.
     */
    private final Map<String, PerformanceProfile> profiles = new ConcurrentHashMap<>();
    private volatile PerformanceProfile active;

    public ProfileManagerImpl() {
        profiles.put(PerformanceProfile.ULTRA_LOW.name(), PerformanceProfile.ULTRA_LOW);
        profiles.put(PerformanceProfile.LOW.name(), PerformanceProfile.LOW);
        profiles.put(PerformanceProfile.MEDIUM.name(), PerformanceProfile.MEDIUM);
        profiles.put(PerformanceProfile.HIGH.name(), PerformanceProfile.HIGH);
        profiles.put(PerformanceProfile.ULTRA.name(), PerformanceProfile.ULTRA);

        // getActive never returns null: it starts on MEDIUM, and setActive only assigns profiles
        // found in the map.
        this.active = PerformanceProfile.MEDIUM;
        log.info("Initialized ProfileManagerImpl with built-in profiles");
    }

    @Override
    public Optional<PerformanceProfile> getProfile(String name) {
        return Optional.ofNullable(profiles.get(name));
    }

    @Override
    public void setActive(String name) {
        PerformanceProfile profile = profiles.get(name);
        // An unknown name is ignored silently, keeping the current profile active.
        if (profile != null) {
            this.active = profile;
            log.info("Set active performance profile: {}", name);
        }
    }

    @Override
    public PerformanceProfile getActive() { return active; }

    @Override
    public List<PerformanceProfile> getAll() {
        // A snapshot in no fixed order; later registry changes do not show in it.
        return List.copyOf(profiles.values());
    }

    @Override
    public void createCustom(PerformanceProfile profile) {
        // Replaces any profile of that name, a built-in tier included.
        profiles.put(profile.name(), profile);
        log.info("Created custom performance profile: {}", profile.name());
    }

    @Override
    public boolean deleteCustom(String name) {
        // CUSTOM is reserved here though the constructor never registers it.
        boolean builtIn = name.equals(PerformanceProfile.ULTRA_LOW.name())
            || name.equals(PerformanceProfile.LOW.name())
            || name.equals(PerformanceProfile.MEDIUM.name())
            || name.equals(PerformanceProfile.HIGH.name())
            || name.equals(PerformanceProfile.ULTRA.name())
            || name.equals(PerformanceProfile.CUSTOM.name());

        if (builtIn) {
            log.warn("Cannot delete built-in profile: {}", name);
            return false;
        }

        // Removing the active profile leaves active still pointing at it.
        PerformanceProfile removed = profiles.remove(name);
        if (removed != null) {
            log.info("Deleted custom profile: {}", name);
            return true;
        }
        return false;
    }

    @Override
    public PerformanceProfile suggestProfile(HardwareInfo info, int desiredFps) {
        // Hardware is judged before the frame rate: low-end hardware gets LOW even at 144 fps, and
        // a high-end machine or 120+ fps gets ULTRA.
        if (info.isLowEnd()) return PerformanceProfile.LOW;
        // Past the low-end check the frame rate decides: 90 fps ends at HIGH, 45 at MEDIUM and 30
        // at LOW.
        if (info.isHighEnd() || desiredFps >= 120) return PerformanceProfile.ULTRA;
        if (info.isLowEnd() || desiredFps <= 30) return PerformanceProfile.LOW;
        if (desiredFps <= 60) return PerformanceProfile.MEDIUM;
        return PerformanceProfile.HIGH;
    }
}
