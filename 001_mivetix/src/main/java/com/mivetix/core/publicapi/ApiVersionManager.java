package com.mivetix.core.publicapi;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API versions are named by a path's first segment, such as "v1" in "/v1/mods".
 */
public class ApiVersionManager {
    private final Set<String> deprecated = ConcurrentHashMap.newKeySet();

    public void deprecateVersion(String version) {
        deprecated.add(version);
    }

    /** The version of the path, or null when its first segment is not "v" and a number. */
    public VersionInfo resolveVersion(String path) {
        String version = path.replaceFirst("^/", "").split("/", 2)[0];
        return version.matches("v\\d+") ? new VersionInfo(version, deprecated.contains(version)) : null;
    }
}
