/*
 * Holds update state as separate atomics: the latest update info, an availability flag, the
 * version being updated and a progress value. checkForUpdate and setLatestUpdate keep the flag in
 * step with the info, while setUpdateAvailable can set it on its own until the next check.
 */
package com.mivetix.core.ios;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateBridge {

    private static final Logger log = LoggerFactory.getLogger(UpdateBridge.class);

    private final AtomicReference<IOSUpdateInfo> latestUpdate = new AtomicReference<>();
    private final AtomicBoolean updateAvailable = new AtomicBoolean(false);
    private final AtomicReference<String> updatingVersion = new AtomicReference<>(null);
    private final AtomicReference<Double> progress = new AtomicReference<>(0.0);

    /**
     * Reports the latest update the App Store announced through setLatestUpdate, or no update (at
     * the running version) when none was announced.
     */
    public IOSUpdateInfo checkForUpdate() {
        var info = latestUpdate.get();
        // With no info set, a no-update record at the running version is built and cached, so
        // later calls return that same record until setLatestUpdate replaces it.
        if (info == null) {
            info = new IOSUpdateInfo(false, MiveTix.getVersion(), 0, "");
            latestUpdate.set(info);
        }
        // Each check overwrites the flag from the info, undoing any earlier setUpdateAvailable.
        updateAvailable.set(info.available());
        return info;
    }

    public void startUpdate(String version) {
        if (version == null) return;
        updatingVersion.set(version);
        // Starting resets progress to zero even when an update is already running.
        progress.set(0.0);
        log.debug("Update started: {}", version);
    }

    public double getUpdateProgress() {
        return progress.get();
    }

    public void cancelUpdate() {
        // Cancelling clears the version and progress but leaves availability as it was.
        updatingVersion.set(null);
        progress.set(0.0);
        log.debug("Update cancelled");
    }

    public boolean isUpdateAvailable() {
        return updateAvailable.get();
    }

    public void setUpdateAvailable(boolean available) {
        updateAvailable.set(available);
    }

    public void setProgress(double progress) {
        // Any double is stored, and no range is enforced.
        this.progress.set(progress);
    }

    public void setLatestUpdate(IOSUpdateInfo info) {
        latestUpdate.set(info);
        // Passing null clears the cached info but leaves the flag as it was. The next check then
        // caches a fresh no-update record and sets the flag to false.
        if (info != null) updateAvailable.set(info.available());
    }
}
