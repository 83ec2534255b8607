package com.mivetix.core.crossdevice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The version of each user's data type, raised by one on every sync of it.
 */
public class VersionManager {

    private final ConcurrentMap<String, Long> versions = new ConcurrentHashMap<>();

    public long incrementVersion(String userId, String dataType) {
        return versions.merge(userId + "/" + dataType, 1L, Long::sum);
    }
}
