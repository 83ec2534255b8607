package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Coordinates mod update workflows: compares a mod's installed version with the latest version
 * released for it.
 */
public class UpdateManager {
    private static final Logger log = LoggerFactory.getLogger(UpdateManager.class);
    private final ModRegistry registry;
    private final ModDiagnostics diagnostics;
    private final ConcurrentMap<String, String> releasedVersions = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, UpdateInfo> updates = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<UpdateInfo>> history = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> skippedVersions = new ConcurrentHashMap<>();

    /** Applied updates are counted in the diagnostics. */
    public UpdateManager(ModRegistry registry, ModDiagnostics diagnostics) {
        this.registry = registry;
        this.diagnostics = diagnostics;
    }

    /** Records the latest version released for a mod. */
    public void releaseVersion(String modId, String version) {
        releasedVersions.put(modId, version);
    }

    /** Checks for updates for a mod. */
    public UpdateInfo checkForUpdate(String modId) {
        // The installed version is the one this manager last applied or rolled back to, else the
        // registry's; an unknown mod has none and never has an update. A skipped version is not
        // offered.
        UpdateInfo last = updates.get(modId);
        ModInfo mod = registry.get(modId);
        String current = last != null ? last.currentVersion() : mod != null ? mod.version() : "";
        String latest = releasedVersions.getOrDefault(modId, current);
        boolean available = !current.isEmpty() && isNewer(latest, current)
                && !latest.equals(skippedVersions.get(modId));
        UpdateInfo info = new UpdateInfo(modId, current, latest, available, System.currentTimeMillis());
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
            diagnostics.recordUpdate();
            log.info("Applied update for: {}", modId);
            return true;
        }
        return false;
    }

    /** Rolls back last update. */
    public boolean rollback(String modId) {
        List<UpdateInfo> hist = history.getOrDefault(modId, List.of());
        // The last applied update is the latest entry that moved the mod to the version the check
        // before it offered; that check becomes the current entry again, whatever checks came
        // after, while history itself is left unchanged.
        for (int i = hist.size() - 1; i >= 1; i--) {
            UpdateInfo prev = hist.get(i - 1);
            String version = hist.get(i).currentVersion();
            if (prev.available() && prev.latestVersion().equals(version) && !prev.currentVersion().equals(version)) {
                updates.put(modId, prev);
                log.info("Rolled back update for: {}", modId);
                return true;
            }
        }
        return false;
    }

    /** Returns update history for a mod. */
    public List<UpdateInfo> updateHistory(String modId) {
        // The stored list is immutable, or an empty list for an unknown mod.
        return history.getOrDefault(modId, List.of());
    }

    /** Compares as versions; text that is not a version only counts as newer when it differs. */
    private static boolean isNewer(String latest, String current) {
        try {
            return Version.parse(latest).compareTo(Version.parse(current)) > 0;
        } catch (IllegalArgumentException e) {
            return !latest.equals(current);
        }
    }

    /** Skips a version. */
    public void skipVersion(String modId, String version) {
        skippedVersions.put(modId, version);
        log.info("Skipped version {} for {}", version, modId);
    }
}
