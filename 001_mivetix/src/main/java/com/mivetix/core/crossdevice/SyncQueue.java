package com.mivetix.core.crossdevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Changes waiting to be synced, per user, in the order they were queued.
 */
public class SyncQueue {

    private final ConcurrentMap<String, List<SyncQueueItem>> queues = new ConcurrentHashMap<>();

    /**
     * The data is copied, so later changes to the caller's map are not seen.
     */
    public void enqueue(String userId, String dataType, Map<String, String> data) {
        SyncQueueItem item = new SyncQueueItem(userId, dataType, Map.copyOf(data), System.currentTimeMillis());
        queues.compute(userId, (k, list) -> {
            List<SyncQueueItem> items = list == null ? new CopyOnWriteArrayList<>() : list;
            items.add(item);
            return items;
        });
    }

    /**
     * Takes the user's queued changes out of the queue, oldest first, to be synced.
     */
    public List<SyncQueueItem> getUserQueue(String userId) {
        List<SyncQueueItem> queued = queues.remove(userId);
        return queued == null ? List.of() : List.copyOf(queued);
    }

    /**
     * The user's queued changes, oldest first, left in the queue.
     */
    public List<SyncQueueItem> peek(String userId) {
        return List.copyOf(queues.getOrDefault(userId, List.of()));
    }
}
