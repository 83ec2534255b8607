package com.mivetix.core.versionmanager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Version metadata kept by key, such as "meta:1.21". VersionCatalog looks entries up before it
 * builds metadata.
 */
public final class MetadataCache {
    private final ConcurrentHashMap<String, String> entries = new ConcurrentHashMap<>();

    /**
     * Null when nothing is kept under the key.
     */
    public String get(String key) {
        return key == null ? null : entries.get(key);
    }
}
