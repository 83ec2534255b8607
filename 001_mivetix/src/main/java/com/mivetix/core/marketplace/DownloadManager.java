/*
 * Downloads marketplace items that exist in the catalog as zip files into a downloads folder, one
 * blocking call per item. The progress map is the shared state: download adds an entry at 0, fetch
 * updates it as a percentage while bytes arrive and removes it at the end, and cancelDownload
 * removes it from another thread so the next read in fetch aborts. Each item id whose fetch ends
 * is appended to the completed or the failed list, each list guarded by its own lock.
 */
package com.mivetix.core.marketplace;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadManager {
    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class);
    /**
     * Item id to percent received; an id has an entry only while its download is running.
     */
    private final ConcurrentMap<String, Double> progress = new ConcurrentHashMap<>();
    /**
     * The same id appears again each time it is downloaded again.
     */
    private final List<String> completed = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final CatalogManager catalog;
    /** Items are fetched from this base URL followed by "<id>.zip" and written under downloadsDir. */
    private volatile String baseUrl = "https://marketplace.example/downloads/";
    private final Path downloadsDir = MiveTix.getConfigDir().resolve("downloads");

    public record DownloadResult(boolean success, String itemId, String path, String message) {}

    public DownloadManager(CatalogManager catalog) {
        this.catalog = catalog;
    }

    public DownloadResult download(String itemId) {
        if (itemId == null) return new DownloadResult(false, null, null, "Invalid item ID");
        CatalogManager.MarketplaceItem item = catalog.getItem(itemId);
        if (item == null) return new DownloadResult(false, itemId, null, "Item not found: " + itemId);

        // The entry follows the bytes received until fetch removes it, so isDownloading is false
        // once download returns.
        progress.put(itemId, 0.0);
        log.info("Download initiated for item {}", itemId);
        // The file is <downloads folder>/<id>.zip. For example, item "abc" gives
        // <config folder>/downloads/abc.zip.
        Path path = fetch(itemId);
        if (path == null) return new DownloadResult(false, itemId, null, "Download failed: " + itemId);
        return new DownloadResult(true, itemId, path.toString(), "Download completed");
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        log.info("Download base URL set to: {}", baseUrl);
    }

    /**
     * Takes effect only when fetch next checks the map; the cancelled download then goes through
     * the failure path and its partial file is deleted.
     */
    public void cancelDownload(String itemId) {
        if (itemId != null) {
            progress.remove(itemId);
            log.info("Download cancelled for item {}", itemId);
        }
    }

    /**
     * Returns -1 when no download for the id is running, including after it finished or was
     * cancelled.
     */
    public double getProgress(String itemId) {
        if (itemId == null) return -1;
        return progress.getOrDefault(itemId, -1.0);
    }

    public List<String> completedDownloads() { synchronized (completed) { return List.copyOf(completed); } }
    public List<String> failedDownloads() { synchronized (failed) { return List.copyOf(failed); } }
    public boolean isDownloading(String itemId) { return itemId != null && progress.containsKey(itemId); }

    public void clearCompleted() { synchronized (completed) { completed.clear(); } log.info("Completed downloads cleared"); }

    private Path fetch(String itemId) {
        Path file = downloadsDir.resolve(itemId + ".zip");
        boolean opened = false;
        try {
            // URI.create and toURL throw IllegalArgumentException for a malformed or relative
            // address, which is caught below as a failed download.
            URLConnection connection = URI.create(baseUrl + itemId + ".zip").toURL().openConnection();
            long total = connection.getContentLengthLong();
            Files.createDirectories(downloadsDir);
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
                // Set once the output file is open, so a failure before that leaves any file from
                // an earlier download of the same id in place.
                opened = true;
                byte[] buffer = new byte[8192];
                long received = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (!progress.containsKey(itemId)) throw new IOException("Download cancelled");
                    out.write(buffer, 0, n);
                    received += n;
                    // replace, unlike put, does not bring back an entry that cancelDownload
                    // removed, so the next check still sees the cancel. With a length of 200000
                    // bytes and 50000 received the value is 25.0; an unknown length of -1 leaves
                    // it at 0.0.
                    if (total > 0) progress.replace(itemId, received * 100.0 / total);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Download failed for item {}: {}", itemId, e.getMessage());
            if (opened) {
                try { Files.deleteIfExists(file); } catch (IOException ignored) { }
            }
            progress.remove(itemId);
            synchronized (failed) { failed.add(itemId); }
            return null;
        }
        synchronized (completed) { completed.add(itemId); }
        progress.remove(itemId);
        return file;
    }
}
