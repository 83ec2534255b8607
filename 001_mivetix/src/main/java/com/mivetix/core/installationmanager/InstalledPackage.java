package com.mivetix.core.installationmanager;

/**
 * A package installed at a path and destination, with version and install time.
 */
public record InstalledPackage(String id, String path, String version, String destination, long installedAt) {}
