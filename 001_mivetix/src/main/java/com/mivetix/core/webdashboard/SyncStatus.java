/*
 * A user's sync state: whether syncing, last sync time, pending and conflict counts.
 */
package com.mivetix.core.webdashboard;

public record SyncStatus(String userId, boolean syncing, long lastSyncTime, int pendingChanges, int conflicts) {}
