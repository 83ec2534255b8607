package com.mivetix.core.mod;

/**
 * A mod's installed version against the latest released one, and whether an update is available.
 */
public record UpdateInfo(String modId, String currentVersion, String latestVersion, boolean available,
                         long checkedAt) {}
