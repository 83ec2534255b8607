package com.mivetix.core.repair;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Snapshots are grouped per component. The total is kept in a separate counter rather than summed
 * from the lists.
 */
public class SnapshotManager {
    private static final Logger log = LoggerFactory.getLogger(SnapshotManager.class);
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<RepairSnapshot>> snapshots = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger(0);
    public RepairSnapshot createSnapshot(String component) {
        // A null component creates nothing and is not counted.
        if (component == null) return null;
        String id = UUID.randomUUID().toString();
        // Every snapshot records the same fixed size, 512 * 1024 = 524288.
        RepairSnapshot snapshot = new RepairSnapshot(id, component, System.currentTimeMillis(), 512 * 1024L);
        // computeIfAbsent makes concurrent first snapshots of one component share a single list.
        snapshots.computeIfAbsent(component, k -> new CopyOnWriteArrayList<>()).add(snapshot);
        count.incrementAndGet();
        log.info("Snapshot created: {} for {}", id, component);
        return snapshot;
    }
    /**
     * This only checks that the id exists in some component, and it changes nothing.
     */
    public boolean restoreSnapshot(String snapshotId) {
        for (var entry : snapshots.entrySet()) {
            for (var s : entry.getValue()) {
                if (s.id().equals(snapshotId)) {
                    log.info("Snapshot restored: {}", snapshotId);
                    return true;
                }
            }
        }
        log.warn("Snapshot not found: {}", snapshotId);
        return false;
    }
    public List<RepairSnapshot> getSnapshots(String component) {
        var compSnapshots = snapshots.get(component);
        return compSnapshots == null ? List.of() : List.copyOf(compSnapshots);
    }
    public void deleteSnapshot(String snapshotId) {
        boolean removed = false;
        for (var entry : snapshots.entrySet()) {
            var list = entry.getValue();
            // Every component's list is scanned, but the counter drops at most once per call.
            if (list.removeIf(s -> s.id().equals(snapshotId))) {
                removed = true;
            }
        }
        // Only count down when a snapshot was actually removed
        if (removed) {
            count.decrementAndGet();
        }
        // This is logged whether or not anything was removed.
        log.info("Snapshot deleted: {}", snapshotId);
    }
    public int snapshotCount() { return count.get(); }
}
