package com.mivetix.api.version;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Holds the registered version adapters and the Minecraft version the game runs.
 */
public interface VersionContainer {

    void register(VersionAdapter adapter);

    void unregister(VersionAdapter adapter);

    Optional<VersionAdapter> findAdapter(MinecraftVersion version);

    Optional<VersionAdapter> findAdapter(String versionString);

    List<VersionAdapter> adapters();

    Set<MinecraftVersion> supportedVersions();

    MinecraftVersion currentVersion();

    void setCurrent(MinecraftVersion version);
}
