/*
 * Models the update flow with three atomic fields: the announced payload, a progress value and a
 * downloading flag. downloadUpdate raises the flag and resets progress to 0. applyUpdate then
 * clears the flag and sets progress to 100. cancelUpdate returns to 0 and not downloading.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateBridge {
    private static final Logger log = LoggerFactory.getLogger(UpdateBridge.class);
    private final AtomicReference<UpdatePayload> latestPayload = new AtomicReference<>();
    private final AtomicReference<Double> progress = new AtomicReference<>(0.0);
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * Reports the latest payload announced through setLatestPayload, or no update (at the running
     * version) when none was announced.
     */
    public UpdatePayload checkForUpdates() {
        UpdatePayload payload = latestPayload.get();
        if (payload == null) {
            // The default is stored, so later checks return this same object until
            // setLatestPayload replaces it. Setting null makes the next check build a fresh
            // default.
            payload = new UpdatePayload(false, MiveTix.getVersion(), 0, "");
            latestPayload.set(payload);
        }
        return payload;
    }

    public boolean downloadUpdate(String version) {
        // The version is not compared with the announced payload; any non-null string starts a
        // download.
        if (version == null) return false;
        downloading.set(true);
        progress.set(0.0);
        log.debug("Downloading update: {}", version);
        return true;
    }

    public boolean applyUpdate() {
        // Succeeds only while an update is downloading. On failure, downloading and progress are
        // left unchanged.
        boolean success = downloading.get();
        if (success) {
            downloading.set(false);
            progress.set(100.0);
            log.debug("Update applied successfully");
        }
        return success;
    }

    public double getProgress() {
        return progress.get();
    }

    public void cancelUpdate() {
        downloading.set(false);
        progress.set(0.0);
        log.debug("Update cancelled");
    }

    public void setProgress(double progress) {
        // No range check: any double, including negatives or values above 100, is stored.
        this.progress.set(progress);
    }

    public void setLatestPayload(UpdatePayload payload) {
        latestPayload.set(payload);
    }
}
