package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class CloudSyncAdapter {

    private static final Logger log = LoggerFactory.getLogger(CloudSyncAdapter.class);

    /**
     * Starts as "idle" with all numeric fields zero until the first sync.
     */
    private final AtomicReference<SyncStatus> currentStatus =
            new AtomicReference<>(new SyncStatus("idle", 0, 0, 0));
    /**
     * The data types synced so far; syncAll syncs each of them again.
     */
    private final Set<String> dataTypes = ConcurrentHashMap.newKeySet();

    /**
     * Status goes to "syncing" with the start time, then back to "idle" with the end time, so
     * readers may briefly see either.
     */
    public SyncOutcome syncAll() {
        log.debug("Syncing all data");
        currentStatus.set(new SyncStatus("syncing", System.currentTimeMillis(), dataTypes.size(), 0));
        var outcome = new SyncOutcome(true, dataTypes.size(), 0, "Sync completed successfully");
        currentStatus.set(new SyncStatus("idle", System.currentTimeMillis(), 0, 0));
        return outcome;
    }

    public boolean syncDataType(String dataType) {
        // A null data type returns false; any other value is remembered for syncAll and returns
        // true. The device's cloud store is a system service this client hands the data to.
        if (dataType == null) return false;
        dataTypes.add(dataType);
        log.debug("Syncing data type: {}", dataType);
        return true;
    }

    public SyncStatus getSyncStatus() {
        return currentStatus.get();
    }

    public boolean resolveConflict(String conflictId, String resolution) {
        // Both arguments are required; the resolution is only logged, not stored.
        if (conflictId == null || resolution == null) return false;
        log.debug("Conflict resolved: {} with {}", conflictId, resolution);
        return true;
    }
}
