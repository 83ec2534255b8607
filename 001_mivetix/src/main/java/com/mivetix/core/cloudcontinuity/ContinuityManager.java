/*
 * Takes snapshots of a user's current workspace through the serializer into the snapshot store,
 * and restores a stored snapshot back as that user's workspace. It also reports a per-user status
 * built from the store and the pause flag. Snapshot captures, restore outcomes and resume requests
 * are counted in the diagnostics. Workspaces change only through updateWorkspace, restoreSnapshot
 * and the pending-op clearing in replayPendingActions.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wires the serializer, snapshot store, resume coordinator and diagnostics together. Pause state
 * and each user's current workspace are kept per user, in memory only.
 */
public class ContinuityManager {

    private static final Logger log = LoggerFactory.getLogger(ContinuityManager.class);

    private final WorkspaceSerializer workspaceSerializer;
    private final ResumeCoordinator resumeCoordinator;
    private final SnapshotStore snapshotStore;
    private final ConflictResolver conflictResolver;
    private final ContinuityDiagnostics diagnostics;
    private final ConcurrentHashMap<String, Boolean> paused = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, WorkspaceState> workspaces = new ConcurrentHashMap<>();

    public ContinuityManager(WorkspaceSerializer workspaceSerializer, ResumeCoordinator resumeCoordinator,
                             SnapshotStore snapshotStore, ConflictResolver conflictResolver,
                             ContinuityDiagnostics diagnostics) {
        this.workspaceSerializer = workspaceSerializer;
        this.resumeCoordinator = resumeCoordinator;
        this.snapshotStore = snapshotStore;
        this.conflictResolver = conflictResolver;
        this.diagnostics = diagnostics;
    }

    public ContinuitySnapshot captureSnapshot(String userId) {
        if (userId == null) return null;
        // A user with no workspace yet gets an empty one.
        var state = workspaces.getOrDefault(userId,
            new WorkspaceState(userId, Map.of(), Map.of(), "", Map.of(), Map.of()));
        byte[] data = workspaceSerializer.serialize(state);
        String id = UUID.randomUUID().toString();
        var snapshot = new ContinuitySnapshot(id, userId, data, "device_" + userId,
            System.currentTimeMillis(), 1);
        // Stored before it is counted, so a store that throws leaves the snapshot count unchanged.
        snapshotStore.store(snapshot);
        diagnostics.recordSnapshot();
        log.info("Captured snapshot for user {}", userId);
        return snapshot;
    }

    public RestoreResult restoreSnapshot(String snapshotId) {
        // A null id returns a failure without being counted in diagnostics, unlike the two
        // failures below.
        if (snapshotId == null) return new RestoreResult(false, "", "No snapshot ID", 0);
        var snapshot = snapshotStore.get(snapshotId);
        if (snapshot == null) {
            diagnostics.recordRestore(false);
            return new RestoreResult(false, snapshotId, "Snapshot not found", 0);
        }
        var state = workspaceSerializer.deserialize(snapshot.state());
        if (state == null) {
            diagnostics.recordRestore(false);
            return new RestoreResult(false, snapshotId, "Snapshot unreadable", 0);
        }
        // The snapshot's state becomes the user's current workspace; every project, pending op,
        // flag and entitlement counts as one restored item.
        workspaces.put(state.userId(), state);
        diagnostics.recordRestore(true);
        log.info("Restored snapshot {}", snapshotId);
        // With 2 projects, 1 pending op, 3 flags and no entitlements, the restored count is 6.
        return new RestoreResult(true, snapshotId, "Restored", state.openProjects().size()
            + state.pendingOps().size() + state.featureFlags().size() + state.entitlements().size());
    }

    public ResumeCoordinator.ResumeRequest detectResumeRequest(String deviceId) {
        if (deviceId == null) return null;
        var request = resumeCoordinator.detectResume(deviceId);
        // detectResume returns null only for a null device id, which is already ruled out above,
        // so each call that gets here is counted.
        if (request != null) {
            diagnostics.recordResume();
        }
        return request;
    }

    public ReplayResult replayPendingActions(String userId) {
        if (userId == null) return new ReplayResult(false, 0, 0, "No user ID");
        // Counted as a resume rather than under a metric of its own. The workspace's pending ops
        // are taken off it as they are replayed.
        diagnostics.recordResume();
        // A one-slot array carries the replaced state out of the lambda. computeIfPresent swaps
        // the workspace atomically, so a concurrent updateWorkspace lands either wholly before the
        // clearing or wholly after it.
        WorkspaceState[] prior = new WorkspaceState[1];
        workspaces.computeIfPresent(userId, (k, s) -> {
            prior[0] = s;
            return new WorkspaceState(userId, s.openProjects(), Map.of(),
                s.notificationCursor(), s.featureFlags(), s.entitlements());
        });
        var state = prior[0];
        // A user with no workspace still reports success, with no ops replayed.
        if (state == null) return new ReplayResult(true, 0, 0, "Actions replayed");
        return new ReplayResult(true, state.pendingOps().size(), 0, "Actions replayed");
    }

    /** Sets the user's current workspace, the one the next snapshot captures. */
    public void updateWorkspace(WorkspaceState state) {
        if (state != null && state.userId() != null) workspaces.put(state.userId(), state);
    }

    public WorkspaceState getWorkspace(String userId) {
        return userId == null ? null : workspaces.get(userId);
    }

    public void pauseContinuity(String userId) {
        if (userId != null) {
            // Pausing only changes what getStatus reports; no other method here checks it.
            paused.put(userId, true);
            log.info("Continuity paused for user {}", userId);
        }
    }

    public void resumeContinuity(String userId) {
        if (userId != null) {
            paused.remove(userId);
            log.info("Continuity resumed for user {}", userId);
        }
    }

    public ContinuityStatus getStatus(String userId) {
        if (userId == null) return new ContinuityStatus(false, 0L, 0L, 0);
        var latest = snapshotStore.getLatest(userId);
        boolean isPaused = paused.containsKey(userId);
        // Active means not paused. The snapshot count covers only this user's snapshots.
        return new ContinuityStatus(
            !isPaused,
            latest != null ? latest.createdAt() : 0L,
            0L,
            snapshotStore.listSnapshots(userId).size()
        );
    }
}
