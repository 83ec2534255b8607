package com.mivetix.api.resource;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads resources from its sources in the order they were added, caching what it has read.
 */
public interface ResourceManager {

    Optional<InputStream> get(String path);

    byte[] getBytes(String path);

    String getString(String path);

    Path cacheDir();

    void addSource(String name, ResourceSource source);

    void removeSource(String name);

    void invalidateCache();
}
