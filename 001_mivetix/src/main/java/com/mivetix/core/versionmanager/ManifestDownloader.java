/*
 * Fetches manifest text from a URL and wraps it with its fetch time and source as ManifestData.
 * The most recent successful fetch is kept as the cached copy, together with its download time.
 * The mirror field supplies the URL when a caller passes none, refreshCache always uses it, and
 * setMirror replaces it. isStale measures age from the last successful download, so before any
 * success it measures from 0.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public final class ManifestDownloader {
    private static final Logger log = LoggerFactory.getLogger(ManifestDownloader.class);
    /**
     * Volatile so a manifest stored by one thread is visible to getCachedManifest on other
     * threads.
     */
    private volatile ManifestData cached;
    private final AtomicLong lastDownloaded = new AtomicLong();
    private volatile String mirrorUrl = "https://piston-meta.mojang.com/mc/game/version_manifest.json";

    public ManifestData downloadManifest(String url) {
        if (url == null || url.isBlank()) {
            // A null or blank argument falls back to the configured mirror.
            url = mirrorUrl;
        }
        log.info("Downloading manifest from: {}", url);
        String raw;
        // A failed download returns null and keeps the cached manifest.
        try (InputStream in = URI.create(url).toURL().openStream()) {
            raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            log.error("Manifest download failed from {}: {}", url, e.getMessage());
            return null;
        }
        ManifestData data = new ManifestData(raw, System.currentTimeMillis(), url);
        cached = data;
        // Set only after a successful read, so a failed download does not make the cache look
        // fresh.
        lastDownloaded.set(System.currentTimeMillis());
        return data;
    }

    public ManifestData getCachedManifest() {
        return cached;
    }

    public void refreshCache() {
        log.info("Refreshing manifest cache");
        downloadManifest(mirrorUrl);
    }

    public long lastDownloaded() {
        return lastDownloaded.get();
    }

    public boolean isStale(long maxAgeMs) {
        // A negative limit always counts as stale. For example, maxAgeMs 60000 with the last
        // download 90000 ms ago gives true.
        if (maxAgeMs < 0) return true;
        return (System.currentTimeMillis() - lastDownloaded.get()) > maxAgeMs;
    }

    public void setMirror(String mirrorUrl) {
        // Null or blank values are ignored and the previous mirror stays in place.
        if (mirrorUrl != null && !mirrorUrl.isBlank()) {
            this.mirrorUrl = mirrorUrl;
            log.info("Mirror set to: {}", mirrorUrl);
        }
    }
}
