/*
 * Checks profile management without a core: built-in profiles cannot be deleted, an unknown name
 * leaves the active profile unchanged, and suggestions follow hardware first and fps second. The
 * same manager then backs an optimization engine whose suggestions depend on GPU memory.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProfileManagerImplTest {

    @Test
    void builtInsStayUnknownNamesAreIgnoredAndSuggestionsFollowHardwareThenFps() {
        ProfileManagerImpl profiles = new ProfileManagerImpl();
        // Built-in names such as "Medium" and "Custom" are refused, even after a custom profile is
        // created from CUSTOM.
        assertFalse(profiles.deleteCustom("Medium"));
        profiles.createCustom(PerformanceProfile.CUSTOM.withTargetFps(90));
        assertFalse(profiles.deleteCustom("Custom"));
        profiles.setActive("missing");
        // MEDIUM is still active, which shows the default is kept when setActive gets an unknown
        // name.
        assertEquals(PerformanceProfile.MEDIUM, profiles.getActive());

        HardwareInfo weak = new HardwareInfo("cpu", 2, 2048, "gpu", "v", 0, false, "4.6", "os", "x", "21");
        HardwareInfo mid = new HardwareInfo("cpu", 6, 8192, "gpu", "v", 2048, true, "4.6", "os", "x", "21");
        // Weak hardware gets LOW whatever the target fps; 6 cores, 8192 MB and 2048 MB of GPU
        // memory at 90 fps get HIGH.
        assertEquals(PerformanceProfile.LOW, profiles.suggestProfile(weak, 144));
        assertEquals(PerformanceProfile.LOW, profiles.suggestProfile(weak, 60));
        assertEquals(PerformanceProfile.HIGH, profiles.suggestProfile(mid, 90));

        OptimizationEngine engine = new OptimizationEngine(profiles);
        assertEquals(PerformanceProfile.HIGH, engine.suggestForHardware(8192, 6, 2048));
        // With the same CPU and RAM, 1024 MB of GPU memory instead of 2048 drops the suggestion
        // from HIGH to MEDIUM.
        assertEquals(PerformanceProfile.MEDIUM, engine.suggestForHardware(8192, 6, 1024));
        engine.optimizeForQuality();
        // optimizeForQuality sets render distance to 16.
        assertEquals(16, engine.getCurrentProfile().renderDistance());
    }
}
