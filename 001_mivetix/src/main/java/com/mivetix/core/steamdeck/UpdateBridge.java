package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateBridge {
    private static final Logger log = LoggerFactory.getLogger(UpdateBridge.class);
    private final AtomicReference<UpdatePayload> latestPayload = new AtomicReference<>();
    /**
     * The other methods reset progress to 0.0 on download or cancel and set it to 100.0 on apply.
     * setProgress accepts any value without clamping.
     */
    private final AtomicReference<Double> progress = new AtomicReference<>(0.0);
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    public UpdatePayload checkForUpdates() {
        // Every call builds the same payload and also stores it as the latest.
        UpdatePayload payload = new UpdatePayload(false, "1.0.0", 0, "");
        latestPayload.set(payload);
        return payload;
    }

    public boolean downloadUpdate(String version) {
        if (version == null) return false;
        // Restarting while a download is in progress just resets progress to 0.0.
        downloading.set(true);
        progress.set(0.0);
        log.debug("Downloading update: {}", version);
        return true;
    }

    public boolean applyUpdate() {
        // Succeeds when Math.random() exceeds 0.1, roughly 9 calls in 10. On failure, downloading
        // and progress are left unchanged.
        boolean success = Math.random() > 0.1;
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
        this.progress.set(progress);
    }

    public void setLatestPayload(UpdatePayload payload) {
        latestPayload.set(payload);
    }
}
