/*
 * Keeps checkpoints per session in memory, each list in creation order, so the first element is
 * the oldest and the last the newest. createCheckpoint appends, cleanupOldCheckpoints trims from
 * the front, and the lookups read the same lists; rollbackToCheckpoint only searches for the id
 * and logs, changing no state.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RollbackManager {
    private static final Logger log = LoggerFactory.getLogger(RollbackManager.class);

    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Checkpoint>> checkpoints = new ConcurrentHashMap<>();

    public Checkpoint createCheckpoint(String sessionId) {
        if (sessionId == null) return null;
        var cp = new Checkpoint(UUID.randomUUID().toString(), sessionId, System.currentTimeMillis(),
                "Checkpoint for " + sessionId);
        // computeIfAbsent creates a session's list atomically on first use, so concurrent first
        // checkpoints for one session land in one list.
        checkpoints.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>()).add(cp);
        log.info("Checkpoint created for session {}: {}", sessionId, cp.id());
        return cp;
    }

    public boolean rollbackToCheckpoint(String checkpointId) {
        for (Map.Entry<String, CopyOnWriteArrayList<Checkpoint>> entry : checkpoints.entrySet()) {
            // Every session is searched, so the checkpoint id alone is enough; the first match
            // ends the search with true.
            for (var cp : entry.getValue()) {
                if (cp.id().equals(checkpointId)) {
                    log.info("Rollback to checkpoint: {}", checkpointId);
                    return true;
                }
            }
        }
        log.warn("Checkpoint not found: {}", checkpointId);
        return false;
    }

    public List<Checkpoint> getCheckpoints(String sessionId) {
        var cps = checkpoints.get(sessionId);
        return cps == null ? List.of() : List.copyOf(cps);
    }

    public void cleanupOldCheckpoints(int keepCount) {
        for (Map.Entry<String, CopyOnWriteArrayList<Checkpoint>> entry : checkpoints.entrySet()) {
            var list = entry.getValue();
            // Removes from the front until keepCount remain: five checkpoints with keepCount 2
            // lose the three oldest. A keepCount of 0 or less empties every list but leaves the
            // session keys in place.
            while (list.size() > keepCount) {
                list.remove(0);
            }
        }
        log.info("Cleaned up checkpoints, keeping {} per session", keepCount);
    }

    public Checkpoint getLatestCheckpoint(String sessionId) {
        var cps = checkpoints.get(sessionId);
        if (cps == null || cps.isEmpty()) return null;
        return cps.get(cps.size() - 1);
    }
}
