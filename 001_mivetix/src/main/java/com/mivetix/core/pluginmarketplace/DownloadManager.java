/*
 * Fetches catalogue plugins over a URL connection into the plugins folder under the configuration
 * directory, and tracks each ID through progress, completed, failed and installed lists. download
 * looks the plugin up in the CatalogManager, streams the jar to disk while updating a percentage
 * that getProgress reads, and records the outcome. install accepts only IDs that have completed a
 * download, and all of this bookkeeping is kept in memory.
 */
package com.mivetix.core.pluginmarketplace;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {
    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class);

    public record PluginDownloadResult(boolean success, String pluginId, String path, String message) {}

    /**
     * Holds a percentage for each download in progress; the entry is removed on success and on
     * failure, so getProgress gives 0.0 both before a download starts and after it ends.
     */
    private final Map<String, Double> progressMap = new ConcurrentHashMap<>();
    /**
     * An ID is appended on each success, so downloading one plugin twice adds it twice.
     */
    private final List<String> completed = new CopyOnWriteArrayList<>();
    /**
     * Also receives IDs that are unknown to the catalogue, not only transfer failures.
     */
    private final List<String> failed = new CopyOnWriteArrayList<>();
    private final List<String> installed = new CopyOnWriteArrayList<>();
    private final CatalogManager catalogManager;
    /**
     * A plugin is fetched from this base URL followed by "<id>/<version>.jar" and written to the
     * same place under pluginsDir.
     */
    private volatile String baseUrl = "https://plugins.example/";
    /**
     * Resolved once, when the manager is built, from the configuration directory at that moment.
     */
    private final Path pluginsDir = MiveTix.getConfigDir().resolve("plugins");

    public DownloadManager(CatalogManager catalogManager) {
        this.catalogManager = catalogManager;
    }

    public CatalogManager getCatalogManager() { return catalogManager; }

    public PluginDownloadResult download(String pluginId) {
        var plugin = catalogManager.getPlugin(pluginId);
        if (plugin == null) {
            failed.add(pluginId);
            return new PluginDownloadResult(false, pluginId, null, "Plugin not found: " + pluginId);
        }
        progressMap.put(pluginId, 0.0);

        // For ID "foo" and version "1.2" this gives "<plugins folder>/foo/1.2.jar".
        String name = pluginId + "/" + plugin.version() + ".jar";
        Path path = pluginsDir.resolve(name);
        boolean opened = false;
        try {
            // Normalising removes ".." segments before the comparison. With a plugins folder of
            // /cfg/plugins, an ID of "../x" and version "1" give /cfg/x/1.jar, which fails the
            // check and is recorded as failed.
            if (!path.normalize().startsWith(pluginsDir.normalize())) {
                throw new IllegalArgumentException("Plugin path outside plugins folder: " + name);
            }
            // baseUrl is joined by plain concatenation, so it needs a trailing slash.
            URLConnection connection = URI.create(baseUrl + name).toURL().openConnection();
            // Progress rises with the bytes received, from 0 to 100, and getProgress can read it
            // meanwhile.
            long size = connection.getContentLengthLong();
            Files.createDirectories(path.getParent());
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(path)) {
                // Set only once both streams are open, so a failure before that point leaves any
                // jar already at this path in place, while a failure after it deletes the partial
                // file.
                opened = true;
                byte[] chunk = new byte[8192];
                long done = 0;
                for (int read; (read = in.read(chunk)) != -1; done += read) {
                    out.write(chunk, 0, read);
                    // done holds the bytes received before this chunk, so with a size of 16384 the
                    // first 8192-byte read gives 50.0; an unknown length of -1 leaves progress at
                    // 0.0 throughout.
                    if (size > 0) progressMap.put(pluginId, (done + read) * 100.0 / size);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // An HTTP error or an unreachable server is recorded as failed and leaves no progress
            // entry.
            progressMap.remove(pluginId);
            if (opened) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            }
            failed.add(pluginId);
            log.warn("Plugin download failed: {}: {}", pluginId, e.getMessage());
            return new PluginDownloadResult(false, pluginId, null, "Download failed: " + pluginId);
        }

        completed.add(pluginId);
        progressMap.remove(pluginId);
        log.info("Downloaded plugin: {}", pluginId);
        return new PluginDownloadResult(true, pluginId, path.toString(), "Downloaded successfully");
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        log.info("Plugin download base URL set to: {}", baseUrl);
    }

    public void cancelDownload(String pluginId) {
        progressMap.remove(pluginId);
        log.info("Download cancelled: {}", pluginId);
    }

    public double getProgress(String pluginId) {
        return progressMap.getOrDefault(pluginId, 0.0);
    }

    public List<String> completedDownloads() {
        return List.copyOf(completed);
    }

    public List<String> failedDownloads() {
        return List.copyOf(failed);
    }

    /**
     * synchronized makes the completed and installed check plus the add one step among install
     * calls, so one ID cannot be installed twice; the method returns false for IDs never
     * downloaded or already installed.
     */
    public synchronized boolean install(String pluginId) {
        if (completed.contains(pluginId) && !installed.contains(pluginId)) {
            installed.add(pluginId);
            log.info("Plugin installed: {}", pluginId);
            return true;
        }
        return false;
    }

    public boolean uninstall(String pluginId) {
        // Returns false when the ID was not installed; the downloaded file and the completed entry
        // are left untouched.
        boolean removed = installed.remove(pluginId);
        if (removed) {
            log.info("Plugin uninstalled: {}", pluginId);
        }
        return removed;
    }
}
