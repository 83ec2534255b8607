package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class ConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(ConflictResolver.class);

    private final ConcurrentMap<String, CrossDeviceConflict> conflicts = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<String>> userConflicts = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, CrossDeviceConflict> resolved = new ConcurrentHashMap<>();
    /**
     * Counts successful resolve calls over the life of this instance.
     */
    private final AtomicInteger resolvedCount = new AtomicInteger();

    private final SyncQueue syncQueue;

    public ConflictResolver(SyncQueue syncQueue) {
        this.syncQueue = syncQueue;
    }

    /**
     * Compares the user's queued changes of the data type ("all" takes every type): each key that
     * two changes of one type set to different values is recorded as a new conflict under a random
     * id, and the new ones are returned. A null user gives an empty list.
     */
    public List<CrossDeviceConflict> detectConflicts(String userId, String dataType) {
        if (userId == null) return List.of();
        List<SyncQueueItem> items = syncQueue.peek(userId).stream()
            .filter(i -> "all".equals(dataType) || i.dataType().equals(dataType)).toList();
        List<CrossDeviceConflict> found = new ArrayList<>();
        for (int a = 0; a < items.size(); a++) {
            for (SyncQueueItem later : items.subList(a + 1, items.size())) {
                SyncQueueItem earlier = items.get(a);
                if (!earlier.dataType().equals(later.dataType())) continue;
                earlier.data().forEach((key, value) -> {
                    String other = later.data().get(key);
                    if (other == null || other.equals(value)) return;
                    String id = UUID.randomUUID().toString();
                    CrossDeviceConflict conflict =
                        new CrossDeviceConflict(id, userId, earlier.dataType(), key, value, other);
                    conflicts.put(id, conflict);
                    // Appends by building a new immutable list, so a reader never holds a list that
                    // is still being changed.
                    userConflicts.merge(userId, List.of(id), (old, list) ->
                        List.copyOf(Stream.concat(old.stream(), list.stream()).toList()));
                    log.info("Conflict detected: {} for user {} type {}", id, userId, earlier.dataType());
                    found.add(conflict);
                });
            }
        }
        return found;
    }

    public boolean resolve(String conflictId, String strategy) {
        if (conflictId == null || strategy == null) return false;
        CrossDeviceConflict removed = conflicts.remove(conflictId);
        if (removed != null) {
            resolved.put(conflictId, removed);
            resolvedCount.incrementAndGet();
            log.info("Conflict resolved: {} with strategy {}", conflictId, strategy);
            return true;
        }
        return false;
    }

    /**
     * Resolves every id listed for the user and counts only those still open. Ids already resolved
     * one by one are skipped, then those ids are dropped from the user's list.
     */
    public int resolveAll(String userId, String strategy) {
        if (userId == null || strategy == null) return 0;
        List<String> ids = userConflicts.getOrDefault(userId, List.of());
        int count = 0;
        for (String id : ids) {
            if (resolve(id, strategy)) count++;
        }
        userConflicts.computeIfPresent(userId, (key, current) -> {
            List<String> rest = current.stream().filter(c -> !ids.contains(c)).toList();
            return rest.isEmpty() ? null : rest;
        });
        return count;
    }

    /**
     * Returns the user's conflicts that resolve has removed.
     */
    public List<CrossDeviceConflict> getResolvedConflicts(String userId) {
        if (userId == null) return List.of();
        return resolved.values().stream()
            .filter(c -> c.userId().equals(userId))
            .toList();
    }

    public int resolvedCount() { return resolvedCount.get(); }
}
