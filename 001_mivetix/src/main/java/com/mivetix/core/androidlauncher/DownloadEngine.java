/*
 * Tracks downloads by a random id in a concurrent map. Each entry is an immutable task record that
 * is replaced whole on every status change. startDownload, resumeDownload and retryFailed fetch
 * synchronously through transfer on the calling thread, then store the finished or failed task in
 * place of the one they started from. Pause and cancel only relabel the stored record, and the
 * list queries filter the map by status string.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class DownloadEngine {
    private static final Logger log = LoggerFactory.getLogger(DownloadEngine.class);
    /**
     * Keyed by task id. Entries are never removed, so finished, failed and cancelled tasks stay
     * queryable.
     */
    private final ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger maxConcurrent = new AtomicInteger(3);

    public DownloadTask startDownload(String url, String destination) {
        if (url == null || destination == null) {
            log.warn("Download attempted with null url or destination");
            return null;
        }
        String id = UUID.randomUUID().toString();
        // The task is stored as downloading before the fetch, so it shows among the active
        // downloads while transfer blocks; the second put replaces it with the outcome.
        DownloadTask task = new DownloadTask(id, url, destination, "downloading", 0.0, 0L);
        tasks.put(id, task);
        log.info("Download started: {} -> {}", url, destination);
        task = transfer(task);
        tasks.put(id, task);
        return task;
    }

    /**
     * Fetches the url (http, https or file) into the destination file, creating its folder. Ends
     * "completed" with the bytes written, or "failed" when the fetch or the write fails.
     */
    private DownloadTask transfer(DownloadTask t) {
        // URI.create throws IllegalArgumentException on a malformed url, and toURL does so for a
        // relative one. Both are caught below, so a bad url yields a failed task rather than an
        // exception.
        try (InputStream in = URI.create(t.url()).toURL().openStream()) {
            Path target = Path.of(t.destination()).toAbsolutePath();
            Files.createDirectories(target.getParent());
            long bytes = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("Download completed: {} ({} bytes)", t.url(), bytes);
            return new DownloadTask(t.id(), t.url(), t.destination(), "completed", 100.0, bytes);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Download failed: {} ({})", t.url(), e.toString());
            // A failure keeps the earlier byte count, which is 0 on a first attempt.
            return new DownloadTask(t.id(), t.url(), t.destination(), "failed", 0.0, t.totalBytes());
        }
    }

    public void pauseDownload(String taskId) {
        if (taskId == null) {
            return;
        }
        // Any existing task becomes paused, whatever its status, and keeps its progress. An
        // unknown id changes nothing but is still logged.
        tasks.computeIfPresent(taskId, (k, t) ->
                new DownloadTask(t.id(), t.url(), t.destination(), "paused", t.progress(), t.totalBytes()));
        log.info("Download paused: {}", taskId);
    }

    public void resumeDownload(String taskId) {
        if (taskId == null) {
            return;
        }
        // Only a paused task is fetched again. Because transfer rewrites the file from the start,
        // the carried progress is replaced by 100 or 0, depending on the outcome.
        tasks.computeIfPresent(taskId, (k, t) -> {
            if (!"paused".equals(t.status())) {
                return t;
            }
            return transfer(new DownloadTask(t.id(), t.url(), t.destination(), "downloading", t.progress(), t.totalBytes()));
        });
        log.info("Download resumed: {}", taskId);
    }

    public void cancelDownload(String taskId) {
        if (taskId == null) {
            return;
        }
        tasks.computeIfPresent(taskId, (k, t) ->
                new DownloadTask(t.id(), t.url(), t.destination(), "cancelled", t.progress(), t.totalBytes()));
        log.info("Download cancelled: {}", taskId);
    }

    /**
     * Returns 100 or 0 for a known task, since transfer sets no other value, and -1 for an unknown
     * id. A null id makes ConcurrentHashMap.get throw NullPointerException.
     */
    public double getProgress(String taskId) {
        DownloadTask task = tasks.get(taskId);
        return task != null ? task.progress() : -1.0;
    }

    public List<DownloadTask> getActiveDownloads() {
        return tasks.values().stream()
                .filter(t -> "downloading".equals(t.status()))
                .collect(Collectors.toList());
    }

    public List<DownloadTask> getCompletedDownloads() {
        return tasks.values().stream()
                .filter(t -> "completed".equals(t.status()))
                .collect(Collectors.toList());
    }

    public List<DownloadTask> getFailedDownloads() {
        return tasks.values().stream()
                .filter(t -> "failed".equals(t.status()))
                .collect(Collectors.toList());
    }

    public void retryFailed(String taskId) {
        if (taskId == null) {
            return;
        }
        tasks.computeIfPresent(taskId, (k, t) -> {
            if (!"failed".equals(t.status())) {
                return t;
            }
            // Only a failed task is retried, with progress reset to 0, and the map entry becomes
            // the new outcome.
            return transfer(new DownloadTask(t.id(), t.url(), t.destination(), "downloading", 0.0, t.totalBytes()));
        });
        log.info("Retrying download: {}", taskId);
    }

    public void setMaxConcurrent(int max) {
        // Values below 1 are raised to 1, so setMaxConcurrent(0) stores 1.
        maxConcurrent.set(Math.max(1, max));
        log.info("Max concurrent downloads set to {}", maxConcurrent.get());
    }

    public int getMaxConcurrent() {
        return maxConcurrent.get();
    }

    /**
     * Returns the live map, not a copy, so callers in the package see the engine's own state and
     * can change it.
     */
    ConcurrentHashMap<String, DownloadTask> getTasks() {
        return tasks;
    }
}
