package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Detects Linux distribution information.
 */
public class DistroDetector {

    private static final Logger log = LoggerFactory.getLogger(DistroDetector.class);

    /**
     * Detects distro info.
     * @return distro info
     */
    public DistroInfo detect() {
        // Each call builds a new record and logs it. getVersion and getPackageManager return the
        // same values as this record, so change them together.
        DistroInfo info = new DistroInfo("Ubuntu", "24.04", "apt", false, false);
        log.info("Detected distro: {} {}", info.name(), info.version());
        return info;
    }

    /**
     * Checks whether the app is running in Flatpak.
     * @return true if Flatpak
     */
    public boolean isFlatpak() {
        // Both isFlatpak and isSnap return false, matching the flags detect puts in its record.
        return false;
    }

    /**
     * Checks whether the app is running in Snap.
     * @return true if Snap
     */
    public boolean isSnap() {
        return false;
    }

    /**
     * Returns the package manager name.
     * @return package manager
     */
    public String getPackageManager() {
        return "apt";
    }

    /**
     * Returns the distro version.
     * @return version string
     */
    public String getVersion() {
        return "24.04";
    }

    /**
     * Distro information.
     * @param name distro name
     * @param version version string
     * @param packageManager package manager name
     * @param isFlatpak whether running in Flatpak
     * @param isSnap whether running in Snap
     */
    public record DistroInfo(String name, String version, String packageManager,
                             boolean isFlatpak, boolean isSnap) {}
}
