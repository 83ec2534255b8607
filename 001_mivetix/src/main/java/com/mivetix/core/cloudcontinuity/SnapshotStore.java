/*
 * Keeps continuity snapshots in memory, keyed by snapshot id, along with a running count and a
 * running byte total of their state arrays. store adds or replaces a snapshot, and delete and
 * deleteOlderThan remove them. Each of these changes adjusts both counters, so snapshotCount and
 * totalSizeBytes are read without scanning. Per-user lookups scan every stored value and filter by
 * user id, so their cost grows with the whole store.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class SnapshotStore {

    private static final Logger log = LoggerFactory.getLogger(SnapshotStore.class);

    /**
     * The key is snapshot.id(), so storing a second snapshot with the same id replaces the first
     * instead of adding another entry.
     */
    private final Map<String, ContinuitySnapshot> snapshots = new ConcurrentHashMap<>();
    private final AtomicInteger snapshotCount = new AtomicInteger();
    private final AtomicLong totalSize = new AtomicLong();

    public boolean store(ContinuitySnapshot snapshot) {
        if (snapshot == null) {
            log.warn("Attempted to store null snapshot");
            return false;
        }
        // put returns the replaced entry, and that entry decides whether the count rises or only
        // the size changes. For example, replacing a 100-byte state with a 40-byte one moves
        // totalSize by -100 and then +40, a net change of -60, and leaves the count unchanged.
        ContinuitySnapshot previous = snapshots.put(snapshot.id(), snapshot);
        if (previous == null) {
            snapshotCount.incrementAndGet();
        } else {
            // Replacing an existing snapshot: drop its size from the total
            totalSize.addAndGet(-previous.state().length);
        }
        totalSize.addAndGet(snapshot.state().length);
        log.info("Stored snapshot {} for user {}", snapshot.id(), snapshot.userId());
        return true;
    }

    public ContinuitySnapshot get(String snapshotId) {
        if (snapshotId == null) return null;
        return snapshots.get(snapshotId);
    }

    /**
     * Returns the snapshot with the largest createdAt among this user's snapshots, or null when
     * the user has none.
     */
    public ContinuitySnapshot getLatest(String userId) {
        if (userId == null) return null;
        return snapshots.values().stream()
                .filter(s -> s.userId().equals(userId))
                .max((a, b) -> Long.compare(a.createdAt(), b.createdAt()))
                .orElse(null);
    }

    public boolean delete(String snapshotId) {
        if (snapshotId == null) return false;
        ContinuitySnapshot removed = snapshots.remove(snapshotId);
        if (removed != null) {
            snapshotCount.decrementAndGet();
            totalSize.addAndGet(-removed.state().length);
            log.info("Deleted snapshot: {}", snapshotId);
            return true;
        }
        return false;
    }

    public List<ContinuitySnapshot> listSnapshots(String userId) {
        if (userId == null) return List.of();
        return snapshots.values().stream()
                .filter(s -> s.userId().equals(userId))
                .sorted((a, b) -> Long.compare(b.createdAt(), a.createdAt()))
                .collect(Collectors.toUnmodifiableList());
    }

    public int deleteOlderThan(long ageMs) {
        // The cutoff is now minus ageMs. For example, ageMs 60000 at time 1,000,000 removes
        // snapshots created before 940,000.
        long cutoff = System.currentTimeMillis() - ageMs;
        var toRemove = snapshots.values().stream()
                .filter(s -> s.createdAt() < cutoff)
                .map(ContinuitySnapshot::id)
                .toList();
        // Ids are collected before any removal, and each removal goes through delete so the count
        // and size totals stay in step.
        for (String id : toRemove) {
            delete(id);
        }
        log.info("Deleted {} snapshots older than {}ms", toRemove.size(), ageMs);
        return toRemove.size();
    }

    public int snapshotCount() {
        return snapshotCount.get();
    }

    public long totalSizeBytes() {
        return totalSize.get();
    }
}
