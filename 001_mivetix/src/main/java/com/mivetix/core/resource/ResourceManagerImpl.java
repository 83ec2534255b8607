/*
 * Looks up resources by path in three places in turn: an in-memory byte cache, then the registered
 * sources in the order they were added, then files under the cache directory. Bytes found in a
 * source or in the directory are copied into the memory cache, and each successful lookup returns
 * a fresh stream over those bytes. getBytes and getString build on get. invalidateCache empties
 * only the memory cache and leaves the directory's files in place.
 */
package com.mivetix.core.resource;

import com.mivetix.api.resource.ResourceManager;
import com.mivetix.api.resource.ResourceSource;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManagerImpl implements ResourceManager {

    private static final Logger log = LoggerFactory.getLogger(ResourceManagerImpl.class);

    private final Path cacheDir;
    private final Map<String, ResourceSource> sources = new LinkedHashMap<>();
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    public ResourceManagerImpl(Path cacheDir) {
        this.cacheDir = cacheDir;
        // A failure to create the directory is only logged; construction still succeeds, and
        // lookups there then find nothing.
        try { Files.createDirectories(cacheDir); } catch (IOException e) {
            log.error("Failed to create cache directory: {}", cacheDir);
        }
    }

    @Override
    public Optional<InputStream> get(String path) {
        byte[] cached = cache.get(path);
        if (cached != null) return Optional.of(new ByteArrayInputStream(cached));

        for (ResourceSource source : sources.values()) {
            // The first source that reports the path decides the result: if reading from it fails,
            // get returns empty without trying later sources or the cache directory.
            if (source.exists(path)) {
                Optional<InputStream> is = source.get(path);
                is.ifPresent(stream -> {
                    try (stream) {
                        byte[] data = stream.readAllBytes();
                        cache.put(path, data);
                    } catch (IOException e) {
                        log.error("Failed to cache resource: {}", path);
                    }
                });
                // The source stream has been consumed; hand out the cached bytes instead
                byte[] loaded = cache.get(path);
                return loaded != null ? Optional.of(new ByteArrayInputStream(loaded)) : Optional.empty();
            }
        }

        // Check local cache dir
        Path cacheBase = cacheDir.toAbsolutePath().normalize();
        Path cachedFile = cacheBase.resolve(path).normalize();
        // Normalizing the path and requiring the result to stay under the cache directory stops
        // paths like "../x" from reading files outside it.
        if (cachedFile.startsWith(cacheBase) && Files.exists(cachedFile)) {
            try {
                byte[] data = Files.readAllBytes(cachedFile);
                cache.put(path, data);
                return Optional.of(new ByteArrayInputStream(data));
            } catch (IOException e) { log.error("Failed to read cached resource: {}", path); }
        }

        return Optional.empty();
    }

    @Override
    public byte[] getBytes(String path) {
        return get(path).map(is -> {
            // A read failure surfaces as UncheckedIOException, and an absent resource as
            // RuntimeException.
            try (is) { return is.readAllBytes(); } catch (IOException e) { throw new UncheckedIOException(e); }
        }).orElseThrow(() -> new RuntimeException("Resource not found: " + path));
    }

    @Override
    public String getString(String path) {
        return new String(getBytes(path), StandardCharsets.UTF_8);
    }

    @Override
    public Path cacheDir() { return cacheDir; }

    @Override
    public void addSource(String name, ResourceSource source) {
        // Re-adding an existing name replaces its source but keeps its original place in the
        // lookup order, because LinkedHashMap keeps insertion order for keys that are put again.
        sources.put(name, source);
        log.info("Added resource source: {}", name);
    }

    @Override
    public void removeSource(String name) { sources.remove(name); }
    @Override
    public void invalidateCache() { cache.clear(); log.info("Resource cache invalidated"); }
}
