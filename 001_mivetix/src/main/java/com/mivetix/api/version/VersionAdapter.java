package com.mivetix.api.version;

/**
 * Version-specific code for one Minecraft version. When several adapters can handle a version, the
 * container picks the one with the highest priority.
 */
public interface VersionAdapter {

    MinecraftVersion supportedVersion();

    default int priority() {
        return 0;
    }

    default boolean canHandle(MinecraftVersion version) {
        return supportedVersion().equals(version);
    }
}
