/*
 * Stores entries in per-namespace maps, each entry carrying its own expiry time, and reports hits,
 * misses, evictions and size to the diagnostics object. Expiry is checked lazily: an expired entry
 * is removed only when get touches it. Removing a key or invalidating a namespace also drops the
 * key from the in-memory and distributed layers and publishes one invalidation event per key. Put
 * writes only to the namespace maps and records the namespace TTL in the expiration policy.
 */
package com.mivetix.core.cache;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Top-level cache manager.
 * Coordinates in-memory cache, distributed cache, expiration policy,
 * invalidation bus, and cache diagnostics.
 */
public class CacheManager {
    private static final Logger log = LoggerFactory.getLogger(CacheManager.class);

    private final InMemoryCache inMemoryCache;
    private final DistributedCache distributedCache;
    private final ExpirationPolicy expirationPolicy;
    private final InvalidationBus invalidationBus;
    private final CacheDiagnostics cacheDiagnostics;
    private final ConcurrentMap<String, ConcurrentMap<String, CacheEntry>> namespaceStore = new ConcurrentHashMap<>();
    /**
     * Counts live namespaces: raised when put creates a namespace map, lowered when remove empties
     * one or invalidateNamespace drops one, and reset to zero by clearAll.
     */
    private final AtomicInteger namespaceCount = new AtomicInteger();

    public CacheManager(InMemoryCache inMemoryCache,
                        DistributedCache distributedCache,
                        ExpirationPolicy expirationPolicy,
                        InvalidationBus invalidationBus,
                        CacheDiagnostics cacheDiagnostics) {
        this.inMemoryCache = inMemoryCache;
        this.distributedCache = distributedCache;
        this.expirationPolicy = expirationPolicy;
        this.invalidationBus = invalidationBus;
        this.cacheDiagnostics = cacheDiagnostics;
    }

    /**
     * Gets a value from the cache.
     * Returns null if the entry is missing or expired.
     */
    public CacheEntry get(String namespace, String key) {
        ConcurrentMap<String, CacheEntry> ns = namespaceStore.get(namespace);
        if (ns == null) {
            cacheDiagnostics.recordMiss();
            return null;
        }

        CacheEntry entry = ns.get(key);
        if (entry == null) {
            cacheDiagnostics.recordMiss();
            return null;
        }

        // An entry expires exactly at expiresAt: a put at 1000 with TTL 5000 gives 6000, so a get
        // at 6000 is already a miss. A TTL of zero or less misses on the first read.
        if (System.currentTimeMillis() >= entry.expiresAt()) {
            // The two-argument remove deletes only this exact entry, so a fresh value written for
            // the key after the read is kept.
            ns.remove(key, entry);
            cacheDiagnostics.recordMiss();
            cacheDiagnostics.recordEviction();
            log.debug("Cache entry expired for namespace '{}', key '{}'", namespace, key);
            return null;
        }

        cacheDiagnostics.recordHit();
        return entry;
    }

    /**
     * Puts a value into the cache with the given TTL.
     */
    public void put(String namespace, String key, Object value, long ttlMs) {
        long now = System.currentTimeMillis();
        // A TTL large enough to overflow this sum wraps to a negative value, so the entry reads as
        // expired at once.
        long expiresAt = now + ttlMs;

        CacheEntry entry = new CacheEntry(namespace, key, value, now, expiresAt);

        // The counter rises only when the namespace is absent, so it rises once per newly
        // created namespace.
        namespaceStore.compute(namespace, (k, ns) -> {
            if (ns == null) {
                namespaceCount.incrementAndGet();
                ns = new ConcurrentHashMap<>();
            }
            ns.put(key, entry);
            return ns;
        });
        // The namespace TTL becomes that of the latest put, while entries written earlier keep
        // their own expiresAt.
        expirationPolicy.setTtl(namespace, ttlMs);
        cacheDiagnostics.setSize(inMemoryCache.size());

        log.debug("Cache put for namespace '{}', key '{}' with TTL {}ms", namespace, key, ttlMs);
    }

    /**
     * Removes a specific entry from the cache.
     */
    public boolean remove(String namespace, String key) {
        ConcurrentMap<String, CacheEntry> ns = namespaceStore.get(namespace);
        if (ns == null) {
            return false;
        }

        CacheEntry removed = ns.remove(key);
        if (removed != null) {
            // The other layers are cleared by bare key, without the namespace.
            inMemoryCache.remove(key);
            distributedCache.remove(key);
            invalidationBus.publishInvalidation(namespace, key);

            // Drops the namespace once its last key is gone. The identity check leaves alone a
            // namespace that another thread has removed and recreated, and a put in between keeps
            // the map non-empty.
            namespaceStore.computeIfPresent(namespace, (k, current) -> {
                if (current == ns && current.isEmpty()) {
                    namespaceCount.decrementAndGet();
                    return null;
                }
                return current;
            });

            cacheDiagnostics.setSize(inMemoryCache.size());
            log.debug("Removed cache entry for namespace '{}', key '{}'", namespace, key);
            return true;
        }
        return false;
    }

    /**
     * Invalidates all entries in a namespace.
     */
    public int invalidateNamespace(String namespace) {
        ConcurrentMap<String, CacheEntry> ns = namespaceStore.remove(namespace);
        if (ns == null) {
            return 0;
        }

        // The whole namespace map was detached atomically above, so the counter drops once however
        // many keys it held.
        namespaceCount.decrementAndGet();

        // The returned count includes entries that had expired but were never read.
        int count = 0;
        for (String key : ns.keySet()) {
            inMemoryCache.remove(key);
            distributedCache.remove(key);
            invalidationBus.publishInvalidation(namespace, key);
            count++;
        }

        cacheDiagnostics.setSize(inMemoryCache.size());
        log.info("Invalidated namespace '{}' ({} entries)", namespace, count);
        return count;
    }

    /**
     * Clears the entire cache.
     */
    public void clearAll() {
        namespaceStore.clear();
        inMemoryCache.clear();
        distributedCache.clear();
        namespaceCount.set(0);
        cacheDiagnostics.setSize(0);

        log.info("Cache cleared entirely");
    }

    /**
     * Returns cache statistics.
     */
    public CacheStats getStats() {
        int totalSize = 0;
        // The total counts every stored entry across all namespaces, including expired ones that
        // no get has removed yet.
        for (ConcurrentMap<String, CacheEntry> ns : namespaceStore.values()) {
            totalSize += ns.size();
        }

        return new CacheStats(
                cacheDiagnostics.totalHits(),
                cacheDiagnostics.totalMisses(),
                cacheDiagnostics.totalEvictions(),
                totalSize,
                cacheDiagnostics.hitRate(),
                distributedCache.healthCheck()
        );
    }

    /**
     * Returns whether the cache is available.
     */
    public boolean isAvailable() {
        // Availability follows the distributed layer's health check, which is true while its node
        // list is non-empty.
        return distributedCache.healthCheck();
    }
}
