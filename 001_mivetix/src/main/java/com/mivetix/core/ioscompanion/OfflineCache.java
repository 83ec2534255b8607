/*
 * Stores string data by key together with the time each key was last written, so callers can ask
 * whether an entry is older than an age limit. cacheData writes both maps and clearCache empties
 * both.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OfflineCache {
    private static final Logger log = LoggerFactory.getLogger(OfflineCache.class);
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();

    public void cacheData(String key, String data) {
        if (key == null || data == null) return;
        cache.put(key, data);
        timestamps.put(key, System.currentTimeMillis());
        log.info("Data cached: {}", key);
    }

    public String getCachedData(String key) {
        return cache.get(key);
    }

    public boolean hasCached(String key) {
        // Checks for null first because ConcurrentHashMap throws NullPointerException on null
        // keys.
        return key != null && cache.containsKey(key);
    }

    public void clearCache() {
        cache.clear();
        timestamps.clear();
        log.info("Cache cleared");
    }

    public int getCacheSize() {
        return cache.size();
    }

    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(cache.keySet());
    }

    /**
     * A key that was never cached counts as stale. The age must exceed maxAgeMs strictly: an entry
     * written at 1000 with a limit of 5000 is fresh at 6000 and stale from 6001.
     */
    public boolean isStale(String key, long maxAgeMs) {
        Long ts = timestamps.get(key);
        if (ts == null) return true;
        return System.currentTimeMillis() - ts > maxAgeMs;
    }
}
