/*
 * A game version entry: release type, date, and installed and heroCompatible flags.
 */
package com.mivetix.core.versionmanager;

public record MinecraftVersion(String id, String releaseType, String releaseDate, boolean installed,
                               boolean heroCompatible) {}
