package com.mivetix.core.cache;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fast in-memory cache for high-frequency access data.
 */
public class InMemoryCache {
    private static final Logger log = LoggerFactory.getLogger(InMemoryCache.class);

    /**
     * Keys are flat with no namespace, so callers sharing a key share an entry.
     */
    private final ConcurrentMap<String, CachedObject> store = new ConcurrentHashMap<>();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    /**
     * Gets a value from the cache by key.
     *
     * @param key The cache key
     * @return The cached object, or null if not found or expired
     */
    public CachedObject get(String key) {
        CachedObject obj = store.get(key);
        if (obj != null) {
            // An expired entry is removed on read and counted as a miss, never as a hit.
            if (System.currentTimeMillis() >= obj.expiresAt()) {
                store.remove(key, obj);
                misses.incrementAndGet();
                log.debug("Cache entry expired for key: {}", key);
                return null;
            }
            hits.incrementAndGet();
            return obj;
        }
        misses.incrementAndGet();
        return null;
    }

    /**
     * Stores a value in the cache.
     *
     * @param key    The cache key
     * @param object The cached object
     */
    public void put(String key, CachedObject object) {
        // An existing key is overwritten; put leaves the hit and miss counters unchanged.
        store.put(key, object);
        log.debug("Cached object put for key: {}", key);
    }

    /**
     * Removes a value from the cache.
     *
     * @param key The cache key
     * @return true if the entry was removed
     */
    public boolean remove(String key) {
        CachedObject removed = store.remove(key);
        if (removed != null) {
            log.debug("Removed cache entry for key: {}", key);
            return true;
        }
        return false;
    }

    /**
     * Clears all entries from the cache.
     */
    public void clear() {
        store.clear();
        // Clearing also resets the hit and miss counters, so any ratio derived from them starts
        // over.
        hits.set(0);
        misses.set(0);
        log.info("In-memory cache cleared");
    }

    /**
     * Returns the number of entries in the cache.
     */
    public int size() {
        // The count includes expired entries that no read has removed yet.
        return store.size();
    }

    /**
     * Returns the total hit count.
     */
    public long getHitCount() {
        return hits.get();
    }

    /**
     * Returns the total miss count.
     */
    public long getMissCount() {
        return misses.get();
    }

    /**
     * Returns all keys currently in the cache.
     */
    public Set<String> getKeys() {
        // This is the map's live key view: it changes with the cache, and removing a key from it
        // removes that entry.
        return store.keySet();
    }
}
