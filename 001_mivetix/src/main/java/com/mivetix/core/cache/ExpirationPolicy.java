package com.mivetix.core.cache;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Determines TTL strategy for cache entries per namespace.
 */
public class ExpirationPolicy {
    private static final Logger log = LoggerFactory.getLogger(ExpirationPolicy.class);

    /**
     * TTLs are stored as given with no range check, so zero or negative values are kept.
     */
    private final ConcurrentMap<String, Long> ttlMap = new ConcurrentHashMap<>();
    /**
     * The default applies only to namespaces that have no entry in ttlMap.
     */
    private volatile long defaultTtl = 60_000L; // 1 minute default

    /**
     * Sets the TTL for a namespace. Overrides the default.
     *
     * @param namespace The cache namespace
     * @param ttlMs     TTL in milliseconds
     */
    public void setTtl(String namespace, long ttlMs) {
        ttlMap.put(namespace, ttlMs);
        log.debug("Set TTL for namespace '{}' to {}ms", namespace, ttlMs);
    }

    /**
     * Gets the TTL for a namespace. Falls back to default if not set.
     *
     * @param namespace The cache namespace
     * @return TTL in milliseconds
     */
    public long getTtl(String namespace) {
        return ttlMap.getOrDefault(namespace, defaultTtl);
    }

    /**
     * Checks if an object has expired based on its metadata.
     *
     * @param object The cached object
     * @return true if the object is expired
     */
    public boolean isExpired(CachedObject object) {
        if (object == null) {
            // A null object counts as expired, so the result of a missed lookup can be passed in
            // directly.
            return true;
        }
        // An object whose expiresAt equals the current time counts as expired, matching the cache
        // classes.
        boolean expired = System.currentTimeMillis() >= object.expiresAt();
        if (expired) {
            log.debug("Object with key '{}' is expired", object.key());
        }
        return expired;
    }

    /**
     * Sets the default TTL for all namespaces.
     *
     * @param ttlMs Default TTL in milliseconds
     */
    public void setDefaultTtl(long ttlMs) {
        this.defaultTtl = ttlMs;
        log.debug("Set default TTL to {}ms", ttlMs);
    }

    /**
     * Gets the current default TTL.
     */
    public long getDefaultTtl() {
        return defaultTtl;
    }

    /**
     * Evicts nothing, as this policy holds no store; always returns 0.
     */
    public int evictExpired() {
        return 0;
    }
}
