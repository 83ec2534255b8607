/*
 * Tracks a TTL in seconds and an absolute expiry time for each cached asset in two concurrent
 * maps, and keeps hit and miss counters. Writes and expiry removals go through a compute call on
 * the expiry map, so the matching header entry changes under the same per-key lock. Expired
 * entries are dropped lazily by getCacheHeader or in bulk by purgeExpired. Invalidation removes
 * entries by exact id or by id prefix.
 */
package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CacheManager {
    private static final Logger log = LoggerFactory.getLogger(CacheManager.class);

    private final ConcurrentHashMap<String, Long> cacheHeaders = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> cacheExpiry = new ConcurrentHashMap<>();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    public void setCacheHeader(String assetId, long ttlSeconds) {
        if (assetId != null) {
            // A TTL of 60 gives an expiry 60000 ms after now, and a negative TTL gives one that
            // has already passed.
            long expiresAt = Instant.now().toEpochMilli() + (ttlSeconds * 1000);
            // The header is updated inside the remapping function, so an expiry check on the same
            // key cannot run between the two writes.
            cacheExpiry.compute(assetId, (k, old) -> {
                cacheHeaders.put(k, ttlSeconds);
                return expiresAt;
            });
            log.info("Set cache header for {} with TTL {}s", assetId, ttlSeconds);
        }
    }

    /**
     * Returns the TTL in seconds, or -1 when the id is null, unknown or past its expiry. An expiry
     * equal to the current millisecond still counts as live.
     */
    public long getCacheHeader(String assetId) {
        if (assetId == null) {
            return -1L;
        }
        Long ttl = cacheHeaders.get(assetId);
        if (ttl == null) {
            return -1L;
        }
        Long expiry = cacheExpiry.get(assetId);
        long now = Instant.now().toEpochMilli();
        if (expiry != null && expiry < now) {
            cacheExpiry.computeIfPresent(assetId, (k, current) -> {
                // The expiry is checked again under the key's lock because a setCacheHeader call
                // may have renewed it after the first read. Returning null removes the expiry
                // entry.
                if (current >= now) {
                    return current;
                }
                cacheHeaders.remove(k);
                return null;
            });
            return -1L;
        }
        return ttl;
    }

    public boolean invalidateAsset(String assetId) {
        if (assetId == null) {
            return false;
        }
        Long removed = cacheHeaders.remove(assetId);
        cacheExpiry.remove(assetId);
        boolean result = removed != null;
        if (result) {
            log.info("Invalidated cache for {}", assetId);
        }
        return result;
    }

    /**
     * An empty prefix matches every key, so it clears the whole cache.
     */
    public int invalidateByPrefix(String prefix) {
        if (prefix == null) {
            return 0;
        }
        int count = 0;
        Iterator<Map.Entry<String, Long>> it = cacheHeaders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                it.remove();
                cacheExpiry.remove(entry.getKey());
                count++;
            }
        }
        if (count > 0) {
            log.info("Invalidated {} assets with prefix {}", count, prefix);
        }
        return count;
    }

    public int purgeExpired() {
        long now = Instant.now().toEpochMilli();
        // An atomic counter is used because the lambda cannot change a local variable.
        AtomicInteger count = new AtomicInteger();
        cacheExpiry.forEach((key, expiry) -> {
            if (expiry < now) {
                cacheExpiry.computeIfPresent(key, (k, current) -> {
                    if (current >= now) {
                        return current;
                    }
                    cacheHeaders.remove(k);
                    count.incrementAndGet();
                    return null;
                });
            }
        });
        if (count.get() > 0) {
            log.info("Purged {} expired cache entries", count.get());
        }
        return count.get();
    }

    public int getCacheSize() {
        return cacheHeaders.size();
    }

    /**
     * Counts only the hits and misses reported through recordHit and recordMiss. For example, 1
     * hit and 3 misses give 0.25.
     */
    public double getHitRate() {
        long total = hits.get() + misses.get();
        if (total == 0) {
            return 0.0;
        }
        return (double) hits.get() / total;
    }

    public void recordHit(String assetId) {
        hits.incrementAndGet();
    }

    public void recordMiss(String assetId) {
        misses.incrementAndGet();
    }
}
