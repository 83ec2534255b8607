/*
 * Checks how the profile manager picks a preset from hardware and how it guards presets and the
 * active custom profile. machine builds a HardwareInfo in which only RAM, cores, the dedicated-GPU
 * flag and VRAM vary.
 */
package com.mivetix.modules.performance.profile;

import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProfileManagerImplTest {

    private static HardwareInfo machine(long ramMb, int cores, boolean dedicatedGpu, long vramMb) {
        return new HardwareInfo("cpu", cores, ramMb, "gpu", "NVIDIA", vramMb, dedicatedGpu,
                "4.6", "Linux", "amd64", "21");
    }

    @Test
    void suggestionFollowsTheHardwareTierAndKeepsTheFrameRateWithinThePreset() {
        ProfileManagerImpl profiles = new ProfileManagerImpl();

        // 2 GB of RAM yields Ultra Low despite 8 cores and 8 GB of VRAM, and the requested 144 fps
        // is cut to that preset's maxFps.
        PerformanceProfile weak = profiles.suggestProfile(machine(2048, 8, true, 8192), 144);
        assertEquals("Ultra Low", weak.name());
        assertEquals(PerformanceProfile.ULTRA_LOW.maxFps(), weak.targetFps());

        assertEquals("Ultra", profiles.suggestProfile(machine(32768, 12, true, 12288), 60).name());
        assertEquals("High", profiles.suggestProfile(machine(16384, 6, true, 6144), 60).name());
        // Without a dedicated GPU the suggestion stops at Low, even with 64 GB of RAM and 16
        // cores.
        assertEquals("Low", profiles.suggestProfile(machine(65536, 16, false, 0), 60).name());
    }

    @Test
    void presetsCannotBeDeletedAndDeletingTheActiveCustomProfileFallsBackToMedium() {
        ProfileManagerImpl profiles = new ProfileManagerImpl();
        // Deleting a built-in preset returns false instead of removing it.
        assertFalse(profiles.deleteCustom("Ultra"));

        PerformanceProfile mine = new PerformanceProfile("Mine", 6, 45, 60, false, 0.5, 0, 0, 1, 64);
        profiles.createCustom(mine);
        profiles.setActive("Mine");
        // A name that was never created is refused.
        assertThrows(IllegalArgumentException.class, () -> profiles.setActive("Other"));

        assertTrue(profiles.deleteCustom("Mine"));
        // Deleting the active custom profile makes Medium active; a second delete finds nothing
        // and returns false.
        assertEquals("Medium", profiles.getActive().name());
        assertFalse(profiles.deleteCustom("Mine"));
    }
}
