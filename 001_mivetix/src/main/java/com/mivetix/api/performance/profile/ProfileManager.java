package com.mivetix.api.performance.profile;

import com.mivetix.api.performance.hardware.HardwareInfo;

import java.util.List;
import java.util.Optional;

/**
 * Keeps the built-in and custom performance profiles and which one is active.
 */
public interface ProfileManager {

    Optional<PerformanceProfile> getProfile(String name);

    void setActive(String name);

    PerformanceProfile getActive();

    List<PerformanceProfile> getAll();

    void createCustom(PerformanceProfile profile);

    /** Returns false for a built-in or unknown name. */
    boolean deleteCustom(String name);

    /** The profile that fits the hardware and the frame rate the player wants. */
    PerformanceProfile suggestProfile(HardwareInfo info, int desiredFps);
}
