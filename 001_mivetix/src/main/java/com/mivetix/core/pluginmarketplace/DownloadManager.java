package com.mivetix.core.pluginmarketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class);

    public record PluginDownloadResult(boolean success, String pluginId, String path, String message) {}

    private final Map<String, Double> progressMap = new ConcurrentHashMap<>();
    /**
     * Records the IDs that finished; install only accepts IDs found here, so installed is always a
     * subset of completed.
     */
    private final List<String> completed = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final List<String> installed = new ArrayList<>();
    private final CatalogManager catalogManager;

    public DownloadManager(CatalogManager catalogManager) {
        this.catalogManager = catalogManager;
    }

    public CatalogManager getCatalogManager() { return catalogManager; }

    public PluginDownloadResult download(String pluginId) {
        var plugin = catalogManager.getPlugin(pluginId);
        if (plugin == null) {
            // An unknown ID is recorded as failed and gets no progress entry.
            failed.add(pluginId);
            return new PluginDownloadResult(false, pluginId, null, "Plugin not found: " + pluginId);
        }
        progressMap.put(pluginId, 0.0);

        // Simulate chunked download
        for (int i = 1; i <= 10; i++) {
            // Progress rises 10, 20, … 100 with a pause of about 1 ms between steps, and
            // getProgress can read it meanwhile.
            progressMap.put(pluginId, i * 10.0);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the loop stops early, but the
                // download is still recorded as completed.
                Thread.currentThread().interrupt();
                break;
            }
        }

        completed.add(pluginId);
        progressMap.remove(pluginId);
        // For ID "foo" and version "1.2" this gives "/plugins/foo/1.2.jar".
        String path = "/plugins/" + pluginId + "/" + plugin.version() + ".jar";
        log.info("Downloaded plugin: {}", pluginId);
        return new PluginDownloadResult(true, pluginId, path, "Downloaded successfully");
    }

    public void cancelDownload(String pluginId) {
        // Only the progress entry is removed; the completed and failed lists are untouched.
        progressMap.remove(pluginId);
        log.info("Download cancelled: {}", pluginId);
    }

    public double getProgress(String pluginId) {
        // Returns 0.0 both before a download starts and after it finishes, because finished
        // downloads leave the map.
        return progressMap.getOrDefault(pluginId, 0.0);
    }

    public List<String> completedDownloads() {
        return List.copyOf(completed);
    }

    public List<String> failedDownloads() {
        return List.copyOf(failed);
    }

    public boolean install(String pluginId) {
        // Only completed downloads can be installed, and each ID only once, even if it appears in
        // completed more than once.
        if (completed.contains(pluginId) && !installed.contains(pluginId)) {
            installed.add(pluginId);
            log.info("Plugin installed: {}", pluginId);
            return true;
        }
        return false;
    }

    public boolean uninstall(String pluginId) {
        boolean removed = installed.remove(pluginId);
        if (removed) {
            log.info("Plugin uninstalled: {}", pluginId);
        }
        return removed;
    }
}
