/*
 * Fetches a JSON manifest from a URL, parses it with Gson into an InstallManifest, caches it by
 * URL and checks it for required fields. resolve records the URL as the last one before fetching,
 * and the time only on success; getCachedManifest and refreshManifest both work from that last
 * URL.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ManifestResolver {
    private static final Logger log = LoggerFactory.getLogger(ManifestResolver.class);
    private final ConcurrentHashMap<String, InstallManifest> cache = new ConcurrentHashMap<>();
    private final AtomicLong lastResolved = new AtomicLong(0);
    private String lastUrl;

    public InstallManifest resolve(String manifestUrl) {
        if (manifestUrl == null || manifestUrl.isBlank()) {
            log.warn("Cannot resolve null or blank manifest URL");
            return null;
        }
        // Set before the fetch, so a URL that then fails still becomes the last URL, and
        // getCachedManifest returns null for it.
        lastUrl = manifestUrl;
        InstallManifest manifest;
        // The manifest is JSON with "version", "packages", "assets", "totalSize" and "sha256", the
        // SHA-256 (hex) of each package's contents by package name. One that cannot be fetched or
        // read resolves to null.
        try (InputStream in = URI.create(manifestUrl).toURL().openStream()) {
            // The body is decoded as UTF-8. Catching RuntimeException also covers a malformed URI,
            // invalid JSON and a body Gson reads as null, since putting null into the
            // ConcurrentHashMap throws NullPointerException.
            manifest = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    InstallManifest.class);
            cache.put(manifestUrl, manifest);
        } catch (IOException | RuntimeException e) {
            log.warn("Cannot resolve manifest {}: {}", manifestUrl, e.getMessage());
            return null;
        }
        lastResolved.set(System.currentTimeMillis());
        log.info("Manifest resolved: {}", manifestUrl);
        return manifest;
    }

    public InstallManifest getCachedManifest() {
        if (lastUrl == null) return null;
        return cache.get(lastUrl);
    }

    /**
     * Drops the cached entry first, so if the fetch fails the URL has no cached manifest
     * afterwards; the refresh is logged either way.
     */
    public void refreshManifest() {
        if (lastUrl != null) {
            cache.remove(lastUrl);
            resolve(lastUrl);
            log.info("Manifest refreshed: {}", lastUrl);
        }
    }

    /**
     * Requires a non-blank version, at least one package and a positive total size; assets and the
     * sha256 map are not checked here. Each problem adds one message, so a manifest missing all
     * three gets three errors.
     */
    public ManifestValidity validateManifest(InstallManifest manifest) {
        if (manifest == null) {
            return new ManifestValidity(false, List.of("Manifest is null"));
        }
        List<String> errors = new ArrayList<>();
        if (manifest.version() == null || manifest.version().isBlank()) errors.add("Missing version");
        if (manifest.packages() == null || manifest.packages().isEmpty()) errors.add("No packages defined");
        if (manifest.totalSize() <= 0) errors.add("Invalid total size");
        boolean valid = errors.isEmpty();
        log.info("Manifest validation: {} (errors: {})", valid, errors.size());
        return new ManifestValidity(valid, errors);
    }

    public long lastResolved() {
        return lastResolved.get();
    }
}
