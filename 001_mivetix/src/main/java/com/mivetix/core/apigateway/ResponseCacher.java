package com.mivetix.core.apigateway;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Successful responses by key, each until its time to live runs out.
 */
public class ResponseCacher {

    private record Entry(GatewayResponse response, long expiresAtMs) {}

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    /** Returns null when nothing unexpired is cached under the key. */
    public GatewayResponse getCachedResponse(String key) {
        Entry entry = cache.get(key);
        if (entry == null || entry.expiresAtMs() <= System.currentTimeMillis()) {
            if (entry != null) cache.remove(key, entry);
            misses.incrementAndGet();
            return null;
        }
        hits.incrementAndGet();
        return entry.response();
    }

    /** Only 2xx responses are kept, so a failure is asked for again next time. */
    public void cacheResponse(String key, GatewayResponse response, long ttlMs) {
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            cache.put(key, new Entry(response, System.currentTimeMillis() + ttlMs));
        }
    }

    /** Hits over lookups, 0 before the first lookup. */
    public double hitRate() {
        long total = hits.get() + misses.get();
        return total == 0 ? 0.0 : (double) hits.get() / total;
    }
}
