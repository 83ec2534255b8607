package com.mivetix.core.marketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadManager {
    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class);
    private final ConcurrentMap<String, Double> progress = new ConcurrentHashMap<>();
    /**
     * These plain lists are guarded by synchronizing on the list itself. Every access must do the
     * same.
     */
    private final List<String> completed = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final CatalogManager catalog;

    public record DownloadResult(boolean success, String itemId, String path, String message) {}

    public DownloadManager(CatalogManager catalog) {
        this.catalog = catalog;
    }

    public DownloadResult download(String itemId) {
        if (itemId == null) return new DownloadResult(false, null, null, "Invalid item ID");
        CatalogManager.MarketplaceItem item = catalog.getItem(itemId);
        if (item == null) return new DownloadResult(false, itemId, null, "Item not found: " + itemId);

        // The entry at 0.0 lasts only until simulateDownload removes it, so isDownloading is false
        // once download returns.
        progress.put(itemId, 0.0);
        // Simulate download with immediate completion tracking
        simulateDownload(itemId);
        log.info("Download initiated for item {}", itemId);
        // The path always has the form /downloads/<id>.zip. For example, item "abc" gives
        // /downloads/abc.zip.
        return new DownloadResult(true, itemId, "/downloads/" + itemId + ".zip", "Download completed");
    }

    public void cancelDownload(String itemId) {
        if (itemId != null) {
            progress.remove(itemId);
            log.info("Download cancelled for item {}", itemId);
        }
    }

    public double getProgress(String itemId) {
        if (itemId == null) return -1;
        // -1 means no tracked download, which is distinct from 0% progress.
        return progress.getOrDefault(itemId, -1.0);
    }

    public List<String> completedDownloads() { synchronized (completed) { return List.copyOf(completed); } }
    public List<String> failedDownloads() { synchronized (failed) { return List.copyOf(failed); } }
    public boolean isDownloading(String itemId) { return itemId != null && progress.containsKey(itemId); }

    public void clearCompleted() { synchronized (completed) { completed.clear(); } log.info("Completed downloads cleared"); }

    private void simulateDownload(String itemId) {
        // Simulate rapid completion
        progress.put(itemId, 100.0);
        // Downloading the same item twice adds it to completed twice.
        synchronized (completed) { completed.add(itemId); }
        // The id is removed after it is added to completed. A finished item shows up in
        // completedDownloads but not in isDownloading.
        progress.remove(itemId);
    }
}
