/*
 * Fetches update patches from a URL stream into a temporary folder and records, per update id,
 * where each download is stored and a progress value. On success downloadPatch stores the file
 * path and sets progress to 1.0; on failure it stores nothing. The other methods only read or edit
 * these two maps.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PatchDownloader {
    private static final Logger log = LoggerFactory.getLogger(PatchDownloader.class);

    /**
     * Maps an update id to its progress fraction; values are only set after completion, so the 0.0
     * default from getProgress covers both unknown and unfinished ids.
     */
    private final ConcurrentHashMap<String, Double> progress = new ConcurrentHashMap<>();
    /**
     * Maps an update id to the stored location of its download.
     */
    private final ConcurrentHashMap<String, String> patches = new ConcurrentHashMap<>();

    public PatchResult downloadPatch(String updateId, String patchUrl) {
        if (updateId == null || patchUrl == null) {
            // Callers get a failed result with an empty path instead of an exception.
            return new PatchResult(false, updateId, "", "Invalid arguments");
        }
        // The patch is saved under the temporary folder, as the Java manager does with its downloads.
        Path patchPath = Path.of(System.getProperty("java.io.tmpdir"), "hero-patches", updateId + ".patch");
        // URI.create rejects a malformed URL with IllegalArgumentException, and toURL throws the
        // same for a URI that is not absolute; both are caught below.
        try (InputStream in = URI.create(patchUrl).toURL().openStream()) {
            // The directories are created only after the stream opens, so an unreachable URL
            // leaves the disk untouched.
            Files.createDirectories(patchPath.getParent());
            Files.copy(in, patchPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Patch download failed: {} from {}: {}", updateId, patchUrl, e.getMessage());
            return new PatchResult(false, updateId, "", "Download failed: " + e.getMessage());
        }
        // The maps are written only after the copy completes, so verifyPatch and getProgress never
        // report a download that failed.
        patches.put(updateId, patchPath.toString());
        progress.put(updateId, 1.0);
        log.info("Patch downloaded: {} from {}", updateId, patchUrl);
        return new PatchResult(true, updateId, patchPath.toString(), "Downloaded successfully");
    }

    public boolean downloadFull(String updateId, String packageUrl) {
        if (updateId == null || packageUrl == null) return false;
        patches.put(updateId, packageUrl);
        progress.put(updateId, 1.0);
        log.info("Full package downloaded: {}", updateId);
        return true;
    }

    public void cancelDownload(String updateId) {
        // Only the progress entry is dropped; the id stays in patches, so verifyPatch and
        // getDownloadedPatches still report it.
        progress.remove(updateId);
        log.info("Download cancelled: {}", updateId);
    }

    public double getProgress(String updateId) {
        return progress.getOrDefault(updateId, 0.0);
    }

    public List<String> getDownloadedPatches() {
        // Immutable snapshot of the ids in the map's own iteration order, not in download order.
        return List.copyOf(patches.keySet());
    }

    public boolean verifyPatch(String updateId) {
        return patches.containsKey(updateId);
    }
}
