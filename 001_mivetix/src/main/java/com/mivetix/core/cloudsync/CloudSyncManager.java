/*
 * Coordinates per-user cloud sync by creating a snapshot and raising the version for a user and
 * data type, then recording the outcome in diagnostics and in the user's last sync time. syncAll
 * snapshots a profile entry that holds the current time. syncData snapshots whatever the offline
 * cache holds for one data type. Both wrap their work in beginSync and endSync, which share a
 * counter so isSyncing stays true while any sync is running. Apart from the scheduler and the
 * conflict resolver, the collaborators are only stored and returned through getters.
 */
package com.mivetix.core.cloudsync;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudSyncManager {

    private static final Logger log = LoggerFactory.getLogger(CloudSyncManager.class);

    private final SnapshotManager snapshotManager;
    private final ConflictResolver conflictResolver;
    private final SyncScheduler syncScheduler;
    private final EncryptionManager encryptionManager;
    private final CompressionManager compressionManager;
    private final DeviceRegistry deviceRegistry;
    private final VersionManager versionManager;
    private final OfflineCache offlineCache;
    private final SyncDiagnostics syncDiagnostics;
    /**
     * Shared by all users and calls. It is set at the start of syncAll and syncData and cleared in
     * finally once no other sync is still running, so an exception still resets it.
     */
    private volatile boolean syncing = false;
    /**
     * Only beginSync and endSync touch this counter, and both are synchronized. It counts the
     * syncs in progress across all users and threads.
     */
    private int activeSyncs = 0;
    /**
     * Holds epoch milliseconds per user. Failed syncs leave the entry unchanged.
     */
    private final Map<String, Long> lastSyncTimes = new ConcurrentHashMap<>();

    public CloudSyncManager(SnapshotManager snapshotManager,
                            ConflictResolver conflictResolver,
                            SyncScheduler syncScheduler,
                            EncryptionManager encryptionManager,
                            CompressionManager compressionManager,
                            DeviceRegistry deviceRegistry,
                            VersionManager versionManager,
                            OfflineCache offlineCache,
                            SyncDiagnostics syncDiagnostics) {
        this.snapshotManager = snapshotManager;
        this.conflictResolver = conflictResolver;
        this.syncScheduler = syncScheduler;
        this.encryptionManager = encryptionManager;
        this.compressionManager = compressionManager;
        this.deviceRegistry = deviceRegistry;
        this.versionManager = versionManager;
        this.offlineCache = offlineCache;
        this.syncDiagnostics = syncDiagnostics;
    }

    public SyncResult syncAll(String userId) {
        log.info("Syncing all data for userId={}", userId);

        // A null user fails before beginSync, so the counter is left alone and no endSync is owed.
        if (userId == null) {
            syncDiagnostics.recordSync("all", false);
            return new SyncResult(false, 0, 0, "Invalid userId");
        }

        beginSync();
        int synced = 0;
        // conflicts is never raised on any path, so every result from syncAll reports 0 conflicts.
        int conflicts = 0;

        try {
            // Snapshot profile data with the current login time
            Map<String, String> data = Map.of("lastLogin", String.valueOf(System.currentTimeMillis()));
            snapshotManager.createSnapshot(userId, "profile", data);
            synced++;

            versionManager.incrementVersion(userId, "profile");

            syncDiagnostics.recordSync("profile", true);
            lastSyncTimes.put(userId, System.currentTimeMillis());

            return new SyncResult(true, synced, conflicts, "Sync completed");

        } catch (Exception e) {
            syncDiagnostics.recordSync("all", false);
            return new SyncResult(false, synced, conflicts, "Sync failed: " + e.getMessage());
        } finally {
            endSync();
        }
    }

    public boolean syncData(String userId, String dataType) {
        if (userId == null || dataType == null) {
            return false;
        }

        beginSync();
        try {
            // Retrieve cached data and snapshot it
            Map<String, String> data = offlineCache.getCached(userId, dataType);
            // An empty cache creates no snapshot and no version, yet still counts as success and
            // updates the user's last sync time.
            if (!data.isEmpty()) {
                snapshotManager.createSnapshot(userId, dataType, data);
                versionManager.incrementVersion(userId, dataType);
            }

            syncDiagnostics.recordSync(dataType, true);
            lastSyncTimes.put(userId, System.currentTimeMillis());
            return true;

        } catch (Exception e) {
            // Failures are recorded under the requested data type and leave lastSyncTimes
            // unchanged.
            syncDiagnostics.recordSync(dataType, false);
            return false;
        } finally {
            endSync();
        }
    }

    /**
     * The counter and the flag change under one lock, so overlapping syncs cannot clear the flag
     * early. With two syncs running, the first endSync drops the count to 1, and only the second
     * sets syncing to false.
     */
    private synchronized void beginSync() {
        activeSyncs++;
        syncing = true;
    }

    private synchronized void endSync() {
        activeSyncs--;
        if (activeSyncs == 0) {
            syncing = false;
        }
    }

    public boolean resolveConflicts(String userId, String dataType, String strategy) {
        if (userId == null || dataType == null || strategy == null) {
            return false;
        }

        // resolveAll receives only the user and the strategy. A resolution is recorded in
        // diagnostics once per call, even when nothing was resolved, and the method returns true
        // only when at least one conflict was resolved.
        int resolved = conflictResolver.resolveAll(userId, strategy);
        syncDiagnostics.recordConflictResolved();
        return resolved > 0;
    }

    public void pauseSync() {
        // Clears the flag directly without changing activeSyncs. resumeSync only resumes the
        // scheduler, and the flag turns true again at the next beginSync.
        syncing = false;
        syncScheduler.pause();
    }

    public void resumeSync() {
        syncScheduler.resume();
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Epoch milliseconds of the user's last successful syncAll or syncData, or 0 until one succeeds.
     */
    public long lastSyncTime(String userId) {
        return userId == null ? 0 : lastSyncTimes.getOrDefault(userId, 0L);
    }

    public SnapshotManager getSnapshotManager() { return snapshotManager; }
    public ConflictResolver getConflictResolver() { return conflictResolver; }
    public SyncScheduler getSyncScheduler() { return syncScheduler; }
    public EncryptionManager getEncryptionManager() { return encryptionManager; }
    public CompressionManager getCompressionManager() { return compressionManager; }
    public DeviceRegistry getDeviceRegistry() { return deviceRegistry; }
    public VersionManager getVersionManager() { return versionManager; }
    public OfflineCache getOfflineCache() { return offlineCache; }
    public SyncDiagnostics getSyncDiagnostics() { return syncDiagnostics; }
}
