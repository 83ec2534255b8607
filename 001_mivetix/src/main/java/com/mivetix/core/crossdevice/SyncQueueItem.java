/*
 * One queued change; SyncQueue.enqueue stores a Map.copyOf of the data and currentTimeMillis.
 */
package com.mivetix.core.crossdevice;

import java.util.Map;

public record SyncQueueItem(String userId, String dataType, Map<String, String> data, long queuedAt) {
}
