/*
 * Tracks rollback requests as in-memory records and applies them through the SnapshotManager
 * passed to the constructor. rollback only registers a pending record. commitRollback then
 * restores the named snapshot and stores a record marked "committed" or "failed". cancelRollback
 * drops the record without restoring anything.
 */
package com.mivetix.core.repair;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rollback records live only in memory. A status change replaces the record with a new one and
 * never edits it in place. Committing a rollback restores its snapshot through the SnapshotManager.
 */
public class RollbackCoordinator {
    private static final Logger log = LoggerFactory.getLogger(RollbackCoordinator.class);
    private final CopyOnWriteArrayList<CoordinatedRollback> rollbacks = new CopyOnWriteArrayList<>();
    private final SnapshotManager snapshotManager;

    public RollbackCoordinator(SnapshotManager snapshotManager) {
        this.snapshotManager = snapshotManager;
    }

    public CoordinatedRollback rollback(String component, String snapshotId) {
        // A null argument yields a "failed" record with empty fields that is never added to the
        // list, so it cannot be committed or cancelled later.
        if (component == null || snapshotId == null) {
            return new CoordinatedRollback("", "", "", "failed", System.currentTimeMillis());
        }
        String id = UUID.randomUUID().toString();
        CoordinatedRollback rollback = new CoordinatedRollback(id, component, snapshotId, "pending", System.currentTimeMillis());
        rollbacks.add(rollback);
        log.info("Rollback initiated: {} for component {}", id, component);
        return rollback;
    }
    public boolean canRollback(String component) {
        return component != null && !snapshotManager.getSnapshots(component).isEmpty();
    }
    /**
     * The copy holds records of every status, committed and failed ones included, not only pending
     * ones.
     */
    public List<CoordinatedRollback> getAvailableRollbacks() { return List.copyOf(rollbacks); }
    public void commitRollback(String rollbackId) {
        rollbacks.stream()
            .filter(r -> r.id().equals(rollbackId))
            .findFirst()
            .ifPresent(r -> {
                // The record is removed before the restore runs, so if restoreSnapshot throws, the
                // exception leaves the method and the rollback is no longer listed. An unknown id
                // does nothing.
                rollbacks.remove(r);
                String status = snapshotManager.restoreSnapshot(r.snapshotId()) ? "committed" : "failed";
                rollbacks.add(new CoordinatedRollback(r.id(), r.component(), r.snapshotId(), status, r.createdAt()));
                log.info("Rollback {}: {}", status, rollbackId);
            });
    }
    public void cancelRollback(String rollbackId) {
        rollbacks.stream()
            .filter(r -> r.id().equals(rollbackId))
            .findFirst()
            .ifPresent(r -> {
                rollbacks.remove(r);
                log.info("Rollback cancelled: {}", rollbackId);
            });
    }
}
