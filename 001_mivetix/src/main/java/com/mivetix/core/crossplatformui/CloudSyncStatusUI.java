/*
 * Keeps sync counters and lists for display. Recorded changes and resolved conflicts raise the
 * pending count, added conflicts raise the conflict count, and a sync request sets the status and
 * timestamp. getSyncStatus bundles the counters into one snapshot, and the list getters return
 * immutable copies. No method here lowers the pending count or moves the status away from
 * "syncing".
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CloudSyncStatusUI {

    private static final Logger log = LoggerFactory.getLogger(CloudSyncStatusUI.class);

    public record UISyncStatus(String status, long lastSync, int pendingChanges, int conflicts) {}
    public record UIChange(String dataType, String change, long timestamp) {}
    public record UIConflict(String id, String dataType, String localValue, String remoteValue) {}
    public record UISyncEvent(String eventType, String message, long timestamp) {}

    /**
     * Starts at construction time, so a status read before any sync request shows the moment of
     * creation.
     */
    private final AtomicLong lastSync = new AtomicLong(System.currentTimeMillis());
    private final AtomicInteger pendingChanges = new AtomicInteger(0);
    private final AtomicInteger conflicts = new AtomicInteger(0);
    /**
     * Kept apart from the conflict count, which drops on resolution, so ids such as "conflict_0"
     * and "conflict_1" are not handed out twice.
     */
    private final AtomicInteger conflictIdCounter = new AtomicInteger(0);
    private final CopyOnWriteArrayList<UIChange> changes = new CopyOnWriteArrayList<>();
    private final Map<String, UIConflict> conflictMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<UISyncEvent> events = new CopyOnWriteArrayList<>();
    private volatile String status = "idle";

    public void recordChange(String dataType, String change) {
        changes.add(new UIChange(dataType, change, System.currentTimeMillis()));
        pendingChanges.incrementAndGet();
    }

    public void addConflict(String dataType, String localValue, String remoteValue) {
        // getAndIncrement makes the first id "conflict_0".
        String id = "conflict_" + conflictIdCounter.getAndIncrement();
        conflictMap.put(id, new UIConflict(id, dataType, localValue, remoteValue));
        conflicts.incrementAndGet();
    }

    public UISyncStatus getSyncStatus() {
        return new UISyncStatus(status, lastSync.get(), pendingChanges.get(), conflicts.get());
    }

    public List<UIChange> getLatestChanges() {
        // Returns at most the last ten changes in recorded order. With 15 changes, count is 10 and
        // the sublist runs from index 5 to 15.
        int count = Math.min(changes.size(), 10);
        return List.copyOf(changes.subList(Math.max(0, changes.size() - count), changes.size()));
    }

    public List<UIConflict> getConflicts() {
        return List.copyOf(conflictMap.values());
    }

    public void resolveConflict(String conflictId, String resolution) {
        if (conflictId == null || resolution == null) {
            log.warn("Attempted to resolve conflict with null arguments");
            return;
        }
        // The count drops only when the id was still present, so resolving the same id twice
        // lowers it once.
        if (conflictMap.remove(conflictId) != null) {
            conflicts.decrementAndGet();
        }
        // The pending count rises on every call that passes the null check, and the resolution is
        // recorded in the event history.
        pendingChanges.incrementAndGet();
        events.add(new UISyncEvent("conflict_resolved", "Conflict " + conflictId + " resolved: " + resolution, System.currentTimeMillis()));
        log.info("Resolved conflict {} with resolution: {}", conflictId, resolution);
    }

    public void requestSync() {
        this.status = "syncing";
        this.lastSync.set(System.currentTimeMillis());
        events.add(new UISyncEvent("sync_requested", "Synchronization requested", System.currentTimeMillis()));
        log.info("Sync requested");
    }

    public List<UISyncEvent> getHistory() {
        return List.copyOf(events);
    }
}
