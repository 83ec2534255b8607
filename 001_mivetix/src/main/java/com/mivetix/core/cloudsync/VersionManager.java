package com.mivetix.core.cloudsync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Version number of each user's data type; 0 until its first sync.
 */
public class VersionManager {

    private final Map<String, Integer> versions = new ConcurrentHashMap<>();

    public int incrementVersion(String userId, String dataType) {
        return versions.merge(userId + ":" + dataType, 1, Integer::sum);
    }

    public int getVersion(String userId, String dataType) {
        return versions.getOrDefault(userId + ":" + dataType, 0);
    }
}
