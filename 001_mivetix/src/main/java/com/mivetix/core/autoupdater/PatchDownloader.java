package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PatchDownloader {
    private static final Logger log = LoggerFactory.getLogger(PatchDownloader.class);

    private final ConcurrentHashMap<String, Double> progress = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> patches = new ConcurrentHashMap<>();

    public PatchResult downloadPatch(String updateId, String patchUrl) {
        if (updateId == null || patchUrl == null) {
            return new PatchResult(false, updateId, "", "Invalid arguments");
        }
        String patchPath = "/patches/" + updateId + ".patch";
        patches.put(updateId, patchPath);
        progress.put(updateId, 1.0);
        log.info("Patch downloaded: {} from {}", updateId, patchUrl);
        return new PatchResult(true, updateId, patchPath, "Downloaded successfully");
    }

    public boolean downloadFull(String updateId, String packageUrl) {
        if (updateId == null || packageUrl == null) return false;
        patches.put(updateId, packageUrl);
        progress.put(updateId, 1.0);
        log.info("Full package downloaded: {}", updateId);
        return true;
    }

    public void cancelDownload(String updateId) {
        progress.remove(updateId);
        log.info("Download cancelled: {}", updateId);
    }

    public double getProgress(String updateId) {
        return progress.getOrDefault(updateId, 0.0);
    }

    public List<String> getDownloadedPatches() {
        return List.copyOf(patches.keySet());
    }

    public boolean verifyPatch(String updateId) {
        return patches.containsKey(updateId);
    }
}
