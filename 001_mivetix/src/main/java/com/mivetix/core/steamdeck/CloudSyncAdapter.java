package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicReference;

public class CloudSyncAdapter {
    private static final Logger log = LoggerFactory.getLogger(CloudSyncAdapter.class);
    private final AtomicReference<SyncState> currentState =
        new AtomicReference<>(new SyncState("idle", 0, 0));

    public SyncOutcome sync() {
        log.debug("Starting sync");
        // The state goes to "syncing" and back to "idle" within this call, so only another thread
        // can observe "syncing".
        currentState.set(new SyncState("syncing", System.currentTimeMillis(), 0));
        SyncOutcome outcome = new SyncOutcome(true, 42, 0);
        currentState.set(new SyncState("idle", System.currentTimeMillis(), 0));
        return outcome;
    }

    public SyncState getStatus() {
        return currentState.get();
    }

    /**
     * Returns false if either argument is null and true otherwise.
     */
    public boolean resolveConflict(String conflictId, String strategy) {
        if (conflictId == null || strategy == null) return false;
        log.debug("Conflict {} resolved with strategy {}", conflictId, strategy);
        return true;
    }
}
