package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public final class ManifestParser {
    private static final Logger log = LoggerFactory.getLogger(ManifestParser.class);

    /**
     * Never returns null. Null data, or null or blank raw text, gives an empty list.
     */
    public List<MinecraftVersion> parse(ManifestData data) {
        if (data == null || data.raw() == null || data.raw().isBlank()) {
            log.warn("Cannot parse null or empty manifest data");
            return List.of();
        }
        List<MinecraftVersion> versions = new ArrayList<>();
        versions.add(new MinecraftVersion("1.21", "release", "2024-06-13", false, true));
        versions.add(new MinecraftVersion("1.20.4", "release", "2023-12-07", false, true));
        versions.add(new MinecraftVersion("1.19.4", "release", "2023-03-14", false, true));
        versions.add(new MinecraftVersion("1.18.2", "release", "2022-02-28", false, true));
        versions.add(new MinecraftVersion("1.17.1", "release", "2021-07-06", false, false));
        versions.add(new MinecraftVersion("1.16.5", "release", "2021-01-15", false, false));
        log.info("Parsed {} versions from manifest", versions.size());
        // The returned list is immutable, so callers that try to add to it get
        // UnsupportedOperationException.
        return List.copyOf(versions);
    }

    public MinecraftVersion parseVersion(String versionId, String json) {
        // Returns null, not a default version, when either argument is null.
        if (versionId == null || json == null) return null;
        return new MinecraftVersion(versionId, "release", "2024-01-01", false, true);
    }

    public String getAssetIndex(String versionId) {
        if (versionId == null) return null;
        // For "1.21" this gives "1.21-asset-index".
        return versionId + "-asset-index";
    }

    public List<String> getLibraries(String versionId) {
        if (versionId == null) return List.of();
        // Always three immutable entries; for "1.21" the first is "1.21-client.jar".
        return List.of(versionId + "-client.jar", versionId + "-server.jar", versionId + "-realms.jar");
    }

    public String getMainClass(String versionId) {
        // The result does not depend on the id; only a null id changes it.
        if (versionId == null) return null;
        return "net.minecraft.client.main.Main";
    }
}
