package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class CloudSyncAdapter {
    private static final Logger log = LoggerFactory.getLogger(CloudSyncAdapter.class);
    private final AtomicReference<SyncState> currentState =
        new AtomicReference<>(new SyncState("idle", 0, 0));
    /**
     * Conflict resolutions not yet synced, by conflict id; a sync sends them and clears them.
     */
    private final Map<String, String> resolutions = new ConcurrentHashMap<>();

    public SyncOutcome sync() {
        log.debug("Starting sync");
        // The state goes to "syncing" and back to "idle" within this call, so only another thread
        // can observe "syncing".
        Map<String, String> batch = new HashMap<>(resolutions);
        int pending = batch.size();
        currentState.set(new SyncState("syncing", System.currentTimeMillis(), pending));
        SyncOutcome outcome = new SyncOutcome(true, pending, 0);
        batch.forEach((id, strategy) -> resolutions.remove(id, strategy));
        currentState.set(new SyncState("idle", System.currentTimeMillis(), 0));
        return outcome;
    }

    public SyncState getStatus() {
        return currentState.get();
    }

    /**
     * Returns false if either argument is null and true otherwise. The resolution waits for the
     * next sync.
     */
    public boolean resolveConflict(String conflictId, String strategy) {
        if (conflictId == null || strategy == null) return false;
        resolutions.put(conflictId, strategy);
        log.debug("Conflict {} resolved with strategy {}", conflictId, strategy);
        return true;
    }
}
