/*
 * Fetches a runtime's bytes from a configurable mirror, writes them to a destination file and
 * tracks each download by a generated id. downloadRuntime does the work and publishes percentage
 * progress into a shared map that getProgress reads from other threads. cancelDownload sets a flag
 * that the write loop polls between chunks. A finished download is recorded in both
 * downloadedPaths and downloadedRuntimes, which validateDownload and getDownloadedRuntimes
 * consult.
 */
package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DownloadEngine {

    private static final Logger log = LoggerFactory.getLogger(DownloadEngine.class);
    /**
     * Holds percent complete per runtime id, from 0 to 100. An entry is removed when a download is
     * cancelled or fails, so getProgress then reads it as -1.
     */
    private final ConcurrentHashMap<String, Double> progress = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> downloadedPaths = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> cancelled = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> downloadedRuntimes = new CopyOnWriteArrayList<>();
    private volatile String mirrorUrl = "https://downloads.launcher.example/java";

    public JavaDownloadResult downloadRuntime(String version, String destination) {
        if (version == null || version.isBlank() || destination == null || destination.isBlank()) {
            return new JavaDownloadResult(false, null, null, "Invalid version or destination");
        }
        // The id joins the version with the current time in milliseconds, as in java-17-<millis>.
        // It is the key for progress, cancellation and the returned result.
        String runtimeId = "java-" + version + "-" + System.currentTimeMillis();
        log.info("Downloading Java {} to {} (id: {})", version, destination, runtimeId);
        try {
            progress.put(runtimeId, 0.0);
            // The runtime is fetched from the mirror as "<mirror>/<version>" and written to the
            // destination file in ten chunks.
            byte[] data;
            // The whole body is read into memory before the destination is opened, so a failed
            // fetch never creates or truncates the destination file.
            try (InputStream in = URI.create(mirrorUrl + "/" + version).toURL().openStream()) {
                data = in.readAllBytes();
            }
            try (OutputStream out = Files.newOutputStream(Path.of(destination))) {
                for (int i = 1; i <= 10; i++) {
                    // Cancellation is checked before each chunk, so bytes already written stay at
                    // the destination, and the flag is cleared for this id.
                    if (Boolean.TRUE.equals(cancelled.get(runtimeId))) {
                        progress.remove(runtimeId);
                        cancelled.remove(runtimeId);
                        return new JavaDownloadResult(false, runtimeId, null, "Download cancelled");
                    }
                    Thread.sleep(10);
                    // Chunk bounds use long arithmetic so that length times i cannot overflow int.
                    // With 25 bytes, chunk 1 covers bytes 0 to 1, chunk 2 covers bytes 2 to 4, and
                    // chunk 10 ends at byte 24, so every byte is written once.
                    int from = (int) ((long) data.length * (i - 1) / 10);
                    out.write(data, from, (int) ((long) data.length * i / 10) - from);
                    progress.put(runtimeId, i * 10.0);
                }
            }
            progress.put(runtimeId, 100.0);
            downloadedPaths.put(runtimeId, destination);
            downloadedRuntimes.add(runtimeId);
            log.info("Download complete: {} -> {}", runtimeId, destination);
            return new JavaDownloadResult(true, runtimeId, destination, "Download successful");
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag so that callers up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            progress.remove(runtimeId);
            return new JavaDownloadResult(false, runtimeId, null, "Download interrupted");
        } catch (IOException | IllegalArgumentException e) {
            progress.remove(runtimeId);
            log.error("Download of Java {} failed: {}", version, e.getMessage());
            return new JavaDownloadResult(false, runtimeId, null, "Download failed: " + e.getMessage());
        }
    }

    public void cancelDownload(String runtimeId) {
        if (runtimeId != null) {
            cancelled.put(runtimeId, true);
            log.info("Cancelled download: {}", runtimeId);
        }
    }

    /**
     * Returns -1 when the id is unknown: a null id, an id never started, or one removed after
     * cancellation or failure.
     */
    public double getProgress(String runtimeId) {
        if (runtimeId == null) return -1.0;
        return progress.getOrDefault(runtimeId, -1.0);
    }

    public List<String> getDownloadedRuntimes() {
        return List.copyOf(downloadedRuntimes);
    }

    public void setMirrorUrl(String url) {
        if (url != null && !url.isBlank()) {
            this.mirrorUrl = url;
            log.info("Mirror URL set to: {}", url);
        }
    }

    public boolean validateDownload(String runtimeId) {
        if (runtimeId == null) return false;
        // True only after a download ran to completion, because only that path records the
        // destination and leaves progress at 100.
        return downloadedPaths.containsKey(runtimeId) && progress.getOrDefault(runtimeId, 0.0) >= 100.0;
    }
}
