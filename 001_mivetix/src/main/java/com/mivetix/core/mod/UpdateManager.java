package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/** Coordinates mod update workflows. */
public class UpdateManager {
    private static final Logger log = LoggerFactory.getLogger(UpdateManager.class);
    private final ConcurrentMap<String, UpdateInfo> updates = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<UpdateInfo>> history = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> skippedVersions = new ConcurrentHashMap<>();

    /** Checks for updates for a mod. */
    public UpdateInfo checkForUpdate(String modId) {
        UpdateInfo info = new UpdateInfo(modId, "1.0.0", "1.1.0", true, System.currentTimeMillis());
        updates.put(modId, info);
        // The list is replaced with a fresh immutable copy inside compute, so a list already
        // returned by updateHistory never changes and appends for the same mod from different
        // threads keep every entry.
        history.compute(modId, (k, v) -> {
            ArrayList<UpdateInfo> list = (v == null) ? new ArrayList<>() : new ArrayList<>(v);
            list.add(info);
            return List.copyOf(list);
        });
        log.info("Checked for update: {}", modId);
        return info;
    }

    /** Returns all update checks. */
    public List<UpdateInfo> checkAll() {
        // Snapshot of the latest entry per mod, in no particular order.
        return List.copyOf(updates.values());
    }

    /** Returns available updates. */
    public List<UpdateInfo> getAvailableUpdates() {
        return updates.values().stream()
            .filter(UpdateInfo::available)
            .collect(Collectors.toUnmodifiableList());
    }

    /** Applies an update. */
    public boolean applyUpdate(String modId) {
        UpdateInfo info = updates.get(modId);
        if (info != null && info.available()) {
            // After applying, current and latest are both the old latest and available is false,
            // so a second call returns false until the mod is checked again.
            UpdateInfo newInfo = new UpdateInfo(modId, info.latestVersion(), info.latestVersion(), false, System.currentTimeMillis());
            updates.put(modId, newInfo);
            history.compute(modId, (k, v) -> {
                ArrayList<UpdateInfo> list = (v == null) ? new ArrayList<>() : new ArrayList<>(v);
                list.add(newInfo);
                return List.copyOf(list);
            });
            log.info("Applied update for: {}", modId);
            return true;
        }
        return false;
    }

    /** Rolls back last update. */
    public boolean rollback(String modId) {
        List<UpdateInfo> hist = history.getOrDefault(modId, List.of());
        // At least two history entries are needed; the second-to-last becomes the current entry
        // while history itself is left unchanged.
        if (hist.size() >= 2) {
            UpdateInfo prev = hist.get(hist.size() - 2);
            updates.put(modId, prev);
            log.info("Rolled back update for: {}", modId);
            return true;
        }
        return false;
    }

    /** Returns update history for a mod. */
    public List<UpdateInfo> updateHistory(String modId) {
        // The stored list is immutable, or an empty list for an unknown mod.
        return history.getOrDefault(modId, List.of());
    }

    /** Skips a version. */
    public void skipVersion(String modId, String version) {
        skippedVersions.put(modId, version);
        log.info("Skipped version {} for {}", version, modId);
    }
}
