package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Central service for Linux-specific operations.
 */
public class LinuxPlatformService {

    private static final Logger log = LoggerFactory.getLogger(LinuxPlatformService.class);

    /**
     * Each helper is created with this service and reached only through it, since there are no
     * getters.
     */
    private final DistroDetector distroDetector = new DistroDetector();
    private final PackageLocator packageLocator = new PackageLocator();
    private final DesktopEntryManager desktopEntryManager = new DesktopEntryManager();
    private final PermissionChecker permissionChecker = new PermissionChecker();
    private final NotificationBridge notificationBridge = new NotificationBridge();
    private final HardwareProbe hardwareProbe = new HardwareProbe();

    /**
     * Initializes the platform service.
     * @return true if initialized successfully
     */
    public boolean initialize() {
        // Always reports success.
        log.info("LinuxPlatformService initialized");
        return true;
    }

    /**
     * Detects the Linux distribution.
     * @return distro info
     */
    public DistroDetector.DistroInfo detectDistro() {
        return distroDetector.detect();
    }

    /**
     * Locates a package.
     * @param packageName package name
     * @return package info or null
     */
    public PackageLocator.PackageInfo locatePackage(String packageName) {
        // Returns null when packageName is null; otherwise a cached or newly built PackageInfo.
        return packageLocator.locate(packageName);
    }

    /**
     * Creates a desktop entry.
     * @param name entry name
     * @param exec command
     * @param icon icon path
     * @return true if created
     */
    public boolean createDesktopEntry(String name, String exec, String icon) {
        // Passes an empty comment. An existing entry with the same name is replaced.
        return desktopEntryManager.createEntry(name, exec, icon, "");
    }

    /**
     * Checks permissions for a path.
     * @param path file path
     * @return permission report
     */
    public PermissionChecker.PermissionReport checkPermissions(String path) {
        return permissionChecker.getPermissions(path);
    }

    /**
     * Shows a desktop notification.
     * @param title title
     * @param message message
     */
    public void showNotification(String title, String message) {
        // Always uses "normal" urgency. A null title or message is rejected by send and only
        // logged there.
        notificationBridge.send(title, message, "normal");
    }

    /**
     * Detects hardware.
     * @return hardware report
     */
    public HardwareProbe.HardwareReport detectHardware() {
        return hardwareProbe.probeAll();
    }

    /**
     * Shuts down the platform service.
     */
    public void shutdown() {
        log.info("LinuxPlatformService shutdown");
    }
}
