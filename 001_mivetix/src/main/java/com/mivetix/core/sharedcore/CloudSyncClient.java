package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cloud synchronization client for MiveTix Cloud. Skeleton storage only.
 */
public class CloudSyncClient {

    /**
     * conflictCount counts every pending conflict of the user, across all data types.
     */
    public record SyncResponse(boolean success, String message, int conflictCount) {}

    public record SyncConflict(String id, String dataType, String localValue, String remoteValue) {}

    private static final Logger log = LoggerFactory.getLogger(CloudSyncClient.class);

    /** userId -> dataType -> key -> value */
    private final Map<String, Map<String, Map<String, String>>> remoteStore = new ConcurrentHashMap<>();
    /** userId -> list of conflicts */
    private final Map<String, List<SyncConflict>> conflicts = new ConcurrentHashMap<>();
    /** userId -> last sync timestamp */
    private final Map<String, AtomicLong> lastSyncMap = new ConcurrentHashMap<>();
    /**
     * sync and getRemote run whatever this flag says.
     */
    private final AtomicBoolean online = new AtomicBoolean(true);

    /**
     * Syncs data for a user. Mock implementation stores data in a map.
     */
    public SyncResponse sync(String userId, String dataType, Map<String, String> data) {
        // A null user or type fails without storing. A null data map is stored as empty, which
        // wipes that type.
        if (userId == null || dataType == null) {
            log.warn("sync called with null arguments");
            return new SyncResponse(false, "Invalid arguments", 0);
        }
        if (data == null) {
            data = Collections.emptyMap();
        }
        // Each sync replaces the whole map for that type, so keys absent from data are dropped.
        // Null keys or values in data throw NullPointerException.
        remoteStore.computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                .put(dataType, new ConcurrentHashMap<>(data));
        // The timestamp is per user, not per type, so a sync of any type updates it.
        lastSyncMap.computeIfAbsent(userId, k -> new AtomicLong(0)).set(System.currentTimeMillis());

        // Only already recorded conflicts are counted; none are detected here
        int conflictCount = 0;
        // Counts the user's conflicts of every type, not only this dataType.
        List<SyncConflict> userConflicts = conflicts.get(userId);
        if (userConflicts != null) {
            conflictCount = userConflicts.size();
        }

        log.info("Synced data for user {} type {} with {} conflicts", userId, dataType, conflictCount);
        return new SyncResponse(true, "Sync completed", conflictCount);
    }

    /**
     * Returns remote data for a user and data type.
     */
    public Map<String, String> getRemote(String userId, String dataType) {
        if (userId == null || dataType == null) {
            log.warn("getRemote called with null arguments");
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> userStore = remoteStore.get(userId);
        if (userStore == null) {
            return Collections.emptyMap();
        }
        Map<String, String> data = userStore.get(dataType);
        // Returns a copy, so edits by the caller never reach the store.
        return data != null ? new ConcurrentHashMap<>(data) : Collections.emptyMap();
    }

    /**
     * Returns pending conflicts for a user.
     */
    public List<SyncConflict> getPendingConflicts(String userId) {
        if (userId == null) {
            log.warn("getPendingConflicts called with null userId");
            return new ArrayList<>();
        }
        // Always a fresh mutable copy, empty when the user has none.
        return new ArrayList<>(conflicts.getOrDefault(userId, new CopyOnWriteArrayList<>()));
    }

    /**
     * Resolves a conflict. Mock implementation: removes it from the list.
     */
    public boolean resolveConflict(String conflictId, String resolution) {
        if (conflictId == null || resolution == null) {
            log.warn("resolveConflict called with null arguments");
            return false;
        }
        // Searches conflicts of every user. Stops at the first list that held the id, and removes
        // all entries with that id there. resolution is only logged.
        for (Map.Entry<String, List<SyncConflict>> entry : conflicts.entrySet()) {
            List<SyncConflict> list = entry.getValue();
            boolean removed = list.removeIf(c -> c.id().equals(conflictId));
            if (removed) {
                log.info("Conflict {} resolved with resolution: {}", conflictId, resolution);
                return true;
            }
        }
        log.warn("Conflict {} not found", conflictId);
        return false;
    }

    /**
     * Returns the last sync timestamp for a user, or -1 if never synced.
     */
    public long getLastSync(String userId) {
        if (userId == null) {
            return -1;
        }
        AtomicLong ts = lastSyncMap.get(userId);
        // -1 marks a user that never synced. Real timestamps are positive.
        return ts != null ? ts.get() : -1;
    }

    /**
     * Returns whether the client is online.
     */
    public boolean isOnline() {
        return online.get();
    }

    /**
     * Sets the online status of the client (mock).
     */
    public void setOnline(boolean online) {
        this.online.set(online);
    }
}
