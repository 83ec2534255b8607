package com.mivetix.core.cache;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Distributed cache layer for shared caching.
 * Backed by an in-process map and a fixed list of named nodes.
 */
public class DistributedCache {
    private static final Logger log = LoggerFactory.getLogger(DistributedCache.class);

    private final ConcurrentMap<String, CachedObject> store = new ConcurrentHashMap<>();
    /**
     * Nodes are added only in the constructor; stored entries are not split across them.
     */
    private final List<String> nodes = new ArrayList<>();

    public DistributedCache() {
        // Register in-process "nodes"
        nodes.add("node-1");
        nodes.add("node-2");
        nodes.add("node-3");
    }

    /**
     * Gets a cached object by key, respecting TTL.
     */
    public CachedObject get(String key) {
        CachedObject obj = store.get(key);
        // Expiry is inclusive; an expired entry is removed on read and reported as absent.
        if (obj != null && System.currentTimeMillis() >= obj.expiresAt()) {
            store.remove(key, obj);
            log.debug("Distributed cache entry expired for key: {}", key);
            return null;
        }
        return obj;
    }

    /**
     * Stores a cached object.
     */
    public void put(String key, CachedObject object) {
        store.put(key, object);
        log.debug("Distributed cache put for key: {}", key);
    }

    /**
     * Removes a cached object.
     */
    public boolean remove(String key) {
        CachedObject removed = store.remove(key);
        if (removed != null) {
            log.debug("Removed distributed cache entry for key: {}", key);
            return true;
        }
        return false;
    }

    /**
     * Clears all entries.
     */
    public void clear() {
        store.clear();
        log.info("Distributed cache cleared");
    }

    /**
     * Returns distributed cache health status.
     */
    public boolean healthCheck() {
        // Nodes are never removed and getNodes hands out a copy, so this is always true once the
        // cache has been constructed.
        return !nodes.isEmpty();
    }

    /**
     * Returns the list of distributed cache nodes.
     */
    public List<String> getNodes() {
        // A copy is returned so callers cannot change the node list.
        return new ArrayList<>(nodes);
    }
}
