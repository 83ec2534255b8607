/*
 * The outcome of syncing a session: the plugins, devices and bytes synced, and when the sync
 * happened.
 */
package com.mivetix.core.lan;

import java.time.Instant;

public record SyncResult(String sessionId, boolean success, int pluginsSynced, int devicesSynced, long bytesSynced,
                         Instant syncedAt) {
}
