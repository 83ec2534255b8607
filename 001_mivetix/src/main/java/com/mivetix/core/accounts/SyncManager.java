/*
 * Records sync bookkeeping per hero in three maps: the last sync time, a list of pending change
 * labels and a syncing flag. syncPreference writes through to the PreferenceManager before
 * recording anything. Each synced item appends a label such as "preference:theme" or
 * "cosmetic:c1"; no method in this class removes labels, so once any are recorded the status stays
 * PENDING.
 */
package com.mivetix.core.accounts;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncManager {
    private static final Logger log = LoggerFactory.getLogger(SyncManager.class);

    public record SyncStatus(String heroId, boolean syncing, long lastSync,
                             int pendingChanges, String status) {}

    private final Map<String, Long> lastSyncTimes = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pendingChangesMap = new ConcurrentHashMap<>();
    private final Map<String, Boolean> syncingStatus = new ConcurrentHashMap<>();
    private final PreferenceManager preferenceManager;

    public SyncManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    public boolean syncPreference(String heroId, String key, String value) {
        if (heroId == null || key == null) return false;
        // If setPreference throws, no time, flag or label is recorded.
        preferenceManager.setPreference(heroId, key, value);
        lastSyncTimes.put(heroId, Instant.now().toEpochMilli());
        // The flag is set and cleared within the same call, so other threads can see SYNCING only
        // during that window.
        syncingStatus.put(heroId, true);
        pendingChangesMap.computeIfAbsent(heroId, k -> Collections.synchronizedList(new ArrayList<>())).add("preference:" + key);
        syncingStatus.put(heroId, false);
        log.info("Synced preference {} for hero {}", key, heroId);
        return true;
    }

    public boolean syncCosmetics(String heroId, List<String> cosmeticIds) {
        if (heroId == null || cosmeticIds == null) return false;
        lastSyncTimes.put(heroId, Instant.now().toEpochMilli());
        syncingStatus.put(heroId, true);
        // An empty list still updates the sync time and returns true but adds no label. A repeated
        // id is recorded twice, and ["a","b"] yields "cosmetic:a" and "cosmetic:b", giving
        // pendingChanges 2.
        for (String cosmeticId : cosmeticIds) {
            pendingChangesMap.computeIfAbsent(heroId, k -> Collections.synchronizedList(new ArrayList<>())).add("cosmetic:" + cosmeticId);
        }
        syncingStatus.put(heroId, false);
        log.info("Synced {} cosmetics for hero {}", cosmeticIds.size(), heroId);
        return true;
    }

    public SyncStatus getSyncStatus(String heroId) {
        long lastSync = lastSyncTimes.getOrDefault(heroId, 0L);
        boolean syncing = syncingStatus.getOrDefault(heroId, false);
        int pending = pendingChanges(heroId).size();
        // SYNCING outranks PENDING, which outranks SYNCED.
        String status = syncing ? "SYNCING" : pending > 0 ? "PENDING" : "SYNCED";
        return new SyncStatus(heroId, syncing, lastSync, pending, status);
    }

    public boolean requestFullSync(String heroId) {
        if (heroId == null) return false;
        lastSyncTimes.put(heroId, Instant.now().toEpochMilli());
        syncingStatus.put(heroId, true);
        // Only the time and flag change; pending labels are left as they were.
        syncingStatus.put(heroId, false);
        log.info("Full sync requested for hero {}", heroId);
        return true;
    }

    public long lastSyncTime(String heroId) {
        // Zero means no sync has been recorded for this hero.
        return lastSyncTimes.getOrDefault(heroId, 0L);
    }

    public List<String> pendingChanges(String heroId) {
        List<String> changes = pendingChangesMap.get(heroId);
        return changes == null ? List.of() : List.copyOf(changes);
    }
}
