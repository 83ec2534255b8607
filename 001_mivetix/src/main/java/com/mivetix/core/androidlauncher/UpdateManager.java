package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateManager {
    private static final Logger log = LoggerFactory.getLogger(UpdateManager.class);
    private final AtomicReference<String> updateChannel = new AtomicReference<>("stable");
    private final AtomicReference<String> updateStatus = new AtomicReference<>("up-to-date");
    private final AtomicLong lastCheckedTime = new AtomicLong(0);

    public UpdateInfo checkForUpdate() {
        lastCheckedTime.set(System.currentTimeMillis());
        UpdateInfo info = new UpdateInfo(false, "1.0.0", "https://launcher.example/download", 0L);
        log.info("Update check completed");
        return info;
    }

    public boolean downloadUpdate() {
        updateStatus.set("downloading");
        log.info("Update download started");
        return true;
    }

    public boolean installUpdate() {
        updateStatus.set("installing");
        log.info("Update installation started");
        return true;
    }

    public String getUpdateStatus() {
        return updateStatus.get();
    }

    public void setUpdateChannel(String channel) {
        if (channel != null) {
            updateChannel.set(channel);
            log.info("Update channel set to: {}", channel);
        }
    }

    public String getUpdateChannel() {
        return updateChannel.get();
    }

    public void scheduleUpdateCheck(long intervalMs) {
        if (intervalMs > 0) {
            log.info("Update check scheduled every {} ms", intervalMs);
        }
    }

    public long lastChecked() {
        return lastCheckedTime.get();
    }
}
