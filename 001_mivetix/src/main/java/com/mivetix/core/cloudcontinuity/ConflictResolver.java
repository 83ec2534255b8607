/*
 * Compares a user's local and remote workspace states and records each disagreement as a pending
 * conflict with a generated id and an owning user. detectConflicts checks open projects and
 * feature flags. resolveConflict removes one pending conflict and counts it, and resolveAll does
 * the same for every conflict owned by one user. Pending conflicts and their owners live in two
 * maps that are written and cleared together, in memory only.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConflictResolver {

    public record ContinuityConflict(
        String id,
        String dataType,
        Object localValue,
        Object remoteValue,
        long detectedAt
    ) {}

    private static final Logger log = LoggerFactory.getLogger(ConflictResolver.class);

    private final Map<String, ContinuityConflict> conflicts = new ConcurrentHashMap<>();
    private final Map<String, String> conflictOwners = new ConcurrentHashMap<>();
    /**
     * One counter serves all users, so ids run conflict_1, conflict_2 and so on across users and
     * never repeat within one instance.
     */
    private final AtomicInteger idCounter = new AtomicInteger();
    private final AtomicInteger resolvedCount = new AtomicInteger();

    public List<ContinuityConflict> detectConflicts(String userId, WorkspaceState local, WorkspaceState remote) {
        if (userId == null || local == null || remote == null) return List.of();
        var detected = new ArrayList<ContinuityConflict>();
        // Only keys present on both sides with unequal values conflict: local {p1=a, p2=b} against
        // remote {p1=c} gives one conflict for p1 and none for p2.
        for (var entry : local.openProjects().entrySet()) {
            var remoteVal = remote.openProjects().get(entry.getKey());
            if (remoteVal != null && !remoteVal.equals(entry.getValue())) {
                var id = "conflict_" + idCounter.incrementAndGet();
                var conflict = new ContinuityConflict(id, "open_project", entry.getValue(), remoteVal,
                    System.currentTimeMillis());
                // The owner is stored before the conflict, so any conflict visible in conflicts
                // already has the owner that resolveAll filters on.
                conflictOwners.put(id, userId);
                conflicts.put(id, conflict);
                detected.add(conflict);
            }
        }
        for (var entry : local.featureFlags().entrySet()) {
            var remoteVal = remote.featureFlags().get(entry.getKey());
            if (remoteVal != null && !remoteVal.equals(entry.getValue())) {
                var id = "conflict_" + idCounter.incrementAndGet();
                var conflict = new ContinuityConflict(id, "feature_flag", entry.getValue(), remoteVal,
                    System.currentTimeMillis());
                conflictOwners.put(id, userId);
                conflicts.put(id, conflict);
                detected.add(conflict);
            }
        }
        if (!detected.isEmpty()) {
            log.info("Detected {} conflicts for user {}", detected.size(), userId);
        }
        // Returned as an unmodifiable copy; the conflicts themselves stay pending until resolved.
        return List.copyOf(detected);
    }

    public boolean resolveConflict(String conflictId, String resolution) {
        if (conflictId == null || resolution == null) return false;
        // Removing first means that when two threads resolve the same id, only one gets the
        // conflict back, so it is counted once; the resolution text is only logged.
        var conflict = conflicts.remove(conflictId);
        if (conflict != null) {
            conflictOwners.remove(conflictId);
            resolvedCount.incrementAndGet();
            log.info("Resolved conflict {} with resolution: {}", conflictId, resolution);
            return true;
        }
        return false;
    }

    public int resolveAll(String userId, String resolution) {
        if (userId == null || resolution == null) return 0;
        // The filter passes only entries detected for this userId. Conflicts added after this
        // list is built stay pending.
        var toResolve = conflicts.values().stream()
            .filter(c -> userId.equals(conflictOwners.get(c.id())))
            .map(ContinuityConflict::id)
            .toList();
        int count = 0;
        for (var id : toResolve) {
            // An id removed by another thread since the list was built returns false here and is
            // left out of the count.
            if (resolveConflict(id, resolution)) {
                count++;
            }
        }
        log.info("Resolved {} conflicts for user {} with resolution {}", count, userId, resolution);
        return count;
    }

    public WorkspaceState mergeStates(String userId, String strategy) {
        if (userId == null || strategy == null) return null;
        var openProjects = new ConcurrentHashMap<String, String>();
        openProjects.put("merged", "true");
        var pendingOps = new ConcurrentHashMap<String, String>();
        pendingOps.put("status", "merged");
        return new WorkspaceState(userId, openProjects, pendingOps, "merged_cursor",
            Map.of("merged", "true"), Map.of("merged", "true"));
    }
}
