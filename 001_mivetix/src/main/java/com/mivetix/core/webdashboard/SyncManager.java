/*
 * Keeps per-user sync status, conflict lists and a sync history in concurrent maps, plus one
 * timestamp of the last sync shared by all users. requestSync writes an in-progress status,
 * appends a "full"/"success" history entry, and then writes a completed status, all within the
 * same call. getSyncStatus returns a zero, not-syncing status for unknown users without storing
 * it.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sync management for web dashboard.
 * View sync status, trigger sync, resolve conflicts, sync history.
 */
public class SyncManager {
    private static final Logger log = LoggerFactory.getLogger(SyncManager.class);

    private final ConcurrentHashMap<String, SyncStatus> syncStatuses = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<SyncConflict>> conflicts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<SyncLog>> syncHistory = new ConcurrentHashMap<>();
    private final AtomicLong lastSyncTime = new AtomicLong(0);

    public SyncStatus getSyncStatus(String userId) {
        // getOrDefault takes its argument eagerly, so a default status is built on every call,
        // even when a stored one exists.
        return syncStatuses.getOrDefault(userId, new SyncStatus(userId, false, 0L, 0, 0));
    }

    public boolean requestSync(String userId) {
        if (userId == null) return false;
        // The shared timestamp is read again by each later get in this call, so another user's
        // sync that sets it in between changes the values recorded here.
        lastSyncTime.set(System.currentTimeMillis());
        SyncStatus status = new SyncStatus(userId, true, lastSyncTime.get(), 0, 0);
        syncStatuses.put(userId, status);

        // Add to history
        String logId = UUID.randomUUID().toString();
        syncHistory.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>())
                .add(new SyncLog(logId, "full", "success", lastSyncTime.get()));

        // Mark complete
        syncStatuses.put(userId, new SyncStatus(userId, false, lastSyncTime.get(), 0, 0));
        log.info("Sync requested for user: {}", userId);
        return true;
    }

    public List<SyncConflict> getPendingConflicts(String userId) {
        return conflicts.getOrDefault(userId, List.of());
    }

    public boolean resolveConflict(String conflictId, String resolution) {
        if (conflictId == null || resolution == null) return false;
        log.info("Conflict resolved: {} with {}", conflictId, resolution);
        return true;
    }

    public List<SyncLog> getSyncHistory(String userId) {
        return syncHistory.getOrDefault(userId, List.of());
    }
}
