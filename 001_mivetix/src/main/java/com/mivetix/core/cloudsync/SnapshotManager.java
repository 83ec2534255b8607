package com.mivetix.core.cloudsync;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every snapshot of a user's data type, oldest first, in memory.
 */
public class SnapshotManager {

    public record Snapshot(String id, String userId, String dataType, Map<String, String> data, long createdAt) {}

    private final Map<String, List<Snapshot>> snapshots = new ConcurrentHashMap<>();

    public Snapshot createSnapshot(String userId, String dataType, Map<String, String> data) {
        Snapshot snapshot = new Snapshot(UUID.randomUUID().toString(), userId, dataType, Map.copyOf(data),
                System.currentTimeMillis());
        snapshots.computeIfAbsent(userId + ":" + dataType, k -> new CopyOnWriteArrayList<>()).add(snapshot);
        return snapshot;
    }

    /** The newest snapshot, or null when the user has none of this type. */
    public Snapshot getLatest(String userId, String dataType) {
        List<Snapshot> list = snapshots.get(userId + ":" + dataType);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
