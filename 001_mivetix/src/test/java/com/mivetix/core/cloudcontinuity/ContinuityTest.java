/*
 * Covers resuming a user's workspace on another device. A snapshot is captured from the current
 * workspace and later restored by id after that workspace has been cleared. Its pending operations
 * are then replayed once. Further tests show that an unreadable snapshot is refused and that the
 * conflict resolver settles conflicts per user.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ContinuityTest {

    @TempDir
    Path dir;

    @Test
    void aWorkspaceSnapshotIsResumedOnAnotherDeviceAndItsPendingOpsReplayed() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ContinuityManager continuity = core.services().require(ContinuityManager.class);
            continuity.updateWorkspace(new WorkspaceState("alex", Map.of("castle", "/worlds/castle"),
                    Map.of("op1", "place_block", "op2", "rename_waypoint"), "n42", Map.of("beta", "on"), Map.of()));
            ContinuitySnapshot snapshot = continuity.captureSnapshot("alex");

            // The workspace on the second device starts empty until the snapshot is restored there.
            continuity.updateWorkspace(new WorkspaceState("alex", Map.of(), Map.of(), "", Map.of(), Map.of()));
            // A resume request carries the id of the device that asked for it.
            assertEquals("tablet", continuity.detectResumeRequest("tablet").deviceId());
            RestoreResult restored = continuity.restoreSnapshot(snapshot.id());
            assertTrue(restored.success());
            assertEquals(4, restored.restoredItems());
            WorkspaceState workspace = continuity.getWorkspace("alex");
            assertEquals(Map.of("castle", "/worlds/castle"), workspace.openProjects());
            assertEquals("n42", workspace.notificationCursor());

            // Replay runs both pending operations and then clears them, so a second replay finds
            // none. Replay leaves the open projects as they were.
            assertEquals(2, continuity.replayPendingActions("alex").replayed());
            assertEquals(0, continuity.replayPendingActions("alex").replayed());
            assertEquals(Map.of("castle", "/worlds/castle"), continuity.getWorkspace("alex").openProjects());
            continuity.captureSnapshot("bob");
            // Snapshots are counted per user: another user's capture does not raise this count,
            // and a user with none reports 0.
            assertEquals(1, continuity.getStatus("alex").snapshotCount());
            assertEquals(0, continuity.getStatus("carol").snapshotCount());

            // An unknown snapshot id fails to restore.
            assertFalse(continuity.restoreSnapshot("no-such-snapshot").success());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void anUnreadableSnapshotIsNotRestored() {
        SnapshotStore store = new SnapshotStore();
        ContinuityDiagnostics diagnostics = new ContinuityDiagnostics();
        // The parts are wired by hand so the test can reach the store and the diagnostics.
        ContinuityManager continuity = new ContinuityManager(new WorkspaceSerializer(), new ResumeCoordinator(),
                store, new ConflictResolver(), diagnostics);
        // These payload bytes are not serializer output, so the restore fails, no workspace is
        // set, and the failure is counted.
        store.store(new ContinuitySnapshot("s1", "alex", new byte[]{1, 2, 3}, "device_alex", 1L, 1));
        RestoreResult result = continuity.restoreSnapshot("s1");
        assertFalse(result.success());
        assertNull(continuity.getWorkspace("alex"));
        assertEquals(1, diagnostics.failedRestores());
    }

    @Test
    void resolvingAllConflictsOfOneUserLeavesAnotherUsersPending() {
        ConflictResolver resolver = new ConflictResolver();
        WorkspaceState local = new WorkspaceState("alex", Map.of("castle", "/a"), Map.of(), "", Map.of(), Map.of());
        WorkspaceState remote = new WorkspaceState("alex", Map.of("castle", "/b"), Map.of(), "", Map.of(), Map.of());
        // Each call records conflicts under the user id it is given, here one conflict for the
        // differing project path.
        resolver.detectConflicts("alex", local, remote);
        String bobs = resolver.detectConflicts("bob", local, remote).get(0).id();
        // resolveAll settles only this user's conflicts, so the other user's conflict stays open.
        assertEquals(1, resolver.resolveAll("alex", "keep-local"));
        assertTrue(resolver.resolveConflict(bobs, "keep-remote"), "bob's conflict is still pending");
    }
}
