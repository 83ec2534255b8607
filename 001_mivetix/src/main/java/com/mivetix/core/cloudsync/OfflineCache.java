package com.mivetix.core.cloudsync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data changed while offline, per user and data type, waiting for the next sync.
 */
public class OfflineCache {

    private final Map<String, Map<String, String>> cached = new ConcurrentHashMap<>();

    /** Later values for the same keys replace earlier ones. */
    public void cache(String userId, String dataType, Map<String, String> data) {
        cached.computeIfAbsent(userId + ":" + dataType, k -> new ConcurrentHashMap<>()).putAll(data);
    }

    /** A copy of what is cached, empty when nothing is. */
    public Map<String, String> getCached(String userId, String dataType) {
        return Map.copyOf(cached.getOrDefault(userId + ":" + dataType, Map.of()));
    }
}
