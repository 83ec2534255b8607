package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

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
        // Each call builds a new record from this machine and logs it; getVersion and
        // getPackageManager read the same sources.
        DistroInfo info = new DistroInfo(osRelease("NAME"), getVersion(), getPackageManager(), isFlatpak(), isSnap());
        log.info("Detected distro: {} {}", info.name(), info.version());
        return info;
    }

    /**
     * Checks whether the app is running in Flatpak.
     * @return true if Flatpak
     */
    public boolean isFlatpak() {
        // Flatpak puts this file at the root of every sandbox.
        return Files.exists(Path.of("/.flatpak-info"));
    }

    /**
     * Checks whether the app is running in Snap.
     * @return true if Snap
     */
    public boolean isSnap() {
        // Snap sets SNAP to the snap's folder for the apps it runs.
        return System.getenv("SNAP") != null;
    }

    /**
     * Returns the package manager name.
     * @return package manager, the first one found installed, or "unknown"
     */
    public String getPackageManager() {
        for (String manager : List.of("apt", "dnf", "zypper", "pacman", "apk")) {
            if (Files.isExecutable(Path.of("/usr/bin", manager)) || Files.isExecutable(Path.of("/sbin", manager))) {
                return manager;
            }
        }
        return "unknown";
    }

    /**
     * Returns the distro version.
     * @return version string
     */
    public String getVersion() {
        return osRelease("VERSION_ID");
    }

    /**
     * A value of /etc/os-release without its quotes, or "unknown" when the file or key is missing.
     */
    private static String osRelease(String key) {
        Properties release = new Properties();
        try (var in = Files.newBufferedReader(Path.of("/etc/os-release"))) {
            release.load(in);
        } catch (IOException e) {
            log.warn("Cannot read /etc/os-release: {}", e.getMessage());
        }
        return release.getProperty(key, "unknown").replace("\"", "");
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
