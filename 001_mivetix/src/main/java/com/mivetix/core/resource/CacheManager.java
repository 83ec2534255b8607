/*
 * Keeps byte arrays in memory by key, with an expiry per entry, a cap on entry count and a cap on
 * total bytes. put applies the count cap before storing. get drops an expired unpinned entry on
 * read and otherwise bumps its access count. A daemon thread runs cleanup every minute, removing
 * expired unpinned entries and then trimming to the byte cap, least-accessed entries first. Pinned
 * entries are exempt from expiry and from both kinds of eviction. Call shutdown to stop the
 * thread.
 */
package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CacheManager {

    private static final Logger log = LoggerFactory.getLogger(CacheManager.class);

    /**
     * Immutable; access counting and pinning build replacement records instead of changing one in
     * place.
     */
    public record CacheEntry(byte[] data, Instant cachedAt, Instant expiresAt, boolean pinned, int accessCount) {
        public CacheEntry withAccess() {
            return new CacheEntry(data, cachedAt, expiresAt, pinned, accessCount + 1);
        }
    }

    private final Map<String, CacheEntry> memoryCache = new ConcurrentHashMap<>();
    /**
     * Daemon thread, so a cache that is never shut down does not keep the JVM alive.
     */
    private final ScheduledExecutorService cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cache-cleanup");
        t.setDaemon(true);
        return t;
    });

    private volatile long maxMemoryBytes = 100 * 1024 * 1024; // 100MB default
    private volatile long maxEntries = 1000;
    private volatile long defaultTtlMs = TimeUnit.MINUTES.toMillis(30);
    private volatile boolean enabled = true;

    public CacheManager() {
        // The first cleanup runs one minute after construction, then once every minute.
        cleanupScheduler.scheduleAtFixedRate(this::cleanup, 1, 1, TimeUnit.MINUTES);
    }

    public void put(String key, byte[] data) {
        put(key, data, defaultTtlMs, false);
    }

    public void put(String key, byte[] data, long ttlMs, boolean pinned) {
        if (!enabled) return;
        // Also runs when the key is already present, so replacing a key in a full cache still
        // triggers eviction.
        if (memoryCache.size() >= maxEntries) evictLru();
        Instant now = Instant.now();
        memoryCache.put(key, new CacheEntry(data, now, now.plusMillis(ttlMs), pinned, 0));
    }

    public CacheEntry get(String key) {
        if (!enabled) return null;
        CacheEntry entry = memoryCache.get(key);
        if (entry == null) return null;
        if (!entry.pinned && entry.expiresAt != null && Instant.now().isAfter(entry.expiresAt)) {
            // The two-argument remove and replace act only if the key still maps to the entry read
            // here, so a concurrent put of a new value is not undone.
            memoryCache.remove(key, entry);
            log.debug("Cache entry expired: {}", key);
            return null;
        }
        memoryCache.replace(key, entry, entry.withAccess());
        // The returned record is the one read before the increment, so its accessCount does not
        // include this call.
        return entry;
    }

    public boolean has(String key) { return get(key) != null; }

    public void remove(String key) { memoryCache.remove(key); }

    public void pin(String key) {
        memoryCache.computeIfPresent(key, (k, v) -> new CacheEntry(v.data, v.cachedAt, v.expiresAt, true, v.accessCount));
    }

    public void unpin(String key) {
        memoryCache.computeIfPresent(key, (k, v) -> new CacheEntry(v.data, v.cachedAt, v.expiresAt, false, v.accessCount));
    }

    public void clear() {
        memoryCache.clear();
        log.info("Cache cleared");
    }

    public int size() { return memoryCache.size(); }
    public long estimatedMemoryBytes() {
        return memoryCache.values().stream().mapToLong(e -> e.data != null ? e.data.length : 0).sum();
    }

    public void setMaxMemoryBytes(long bytes) { this.maxMemoryBytes = bytes; enforceMemoryLimit(); }
    public void setMaxEntries(long max) { this.maxEntries = max; if (memoryCache.size() > max) evictLru(); }
    public void setDefaultTtlMs(long ttlMs) { this.defaultTtlMs = ttlMs; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; if (!enabled) clear(); }
    public boolean isEnabled() { return enabled; }
    public Set<String> getCachedKeys() { return Set.copyOf(memoryCache.keySet()); }

    public void shutdown() {
        cleanupScheduler.shutdown();
        try { if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) cleanupScheduler.shutdownNow(); }
        catch (InterruptedException e) { cleanupScheduler.shutdownNow(); Thread.currentThread().interrupt(); }
    }

    private void cleanup() {
        if (!enabled) return;
        Instant now = Instant.now();
        List<Map.Entry<String, CacheEntry>> expired = memoryCache.entrySet().stream()
                .filter(e -> !e.getValue().pinned)
                .filter(e -> e.getValue().expiresAt != null && now.isAfter(e.getValue().expiresAt))
                .toList();
        // Passing the captured value as well keeps an entry that was put again after the scan.
        expired.forEach(e -> memoryCache.remove(e.getKey(), e.getValue()));
        if (!expired.isEmpty()) log.debug("Cleaned up {} expired cache entries", expired.size());
        // The byte cap is checked only here and in setMaxMemoryBytes; put does not check it.
        enforceMemoryLimit();
    }

    private void evictLru() {
        // Trims to half the cap rather than to one below it: with maxEntries 1000 and 1000 entries
        // the target is 500, so up to 500 unpinned entries go, fewest accesses first. Pinned
        // entries are skipped, so fewer may be removed.
        int target = (int) (maxEntries / 2);
        if (memoryCache.size() <= target) return;
        List<String> evictable = memoryCache.entrySet().stream()
                .filter(e -> !e.getValue().pinned)
                .sorted(Comparator.comparingInt(e -> e.getValue().accessCount))
                .limit(memoryCache.size() - target)
                .map(Map.Entry::getKey).toList();
        evictable.forEach(memoryCache::remove);
    }

    private void enforceMemoryLimit() {
        long current = estimatedMemoryBytes();
        if (current <= maxMemoryBytes) return;
        List<Map.Entry<String, CacheEntry>> evictable = memoryCache.entrySet().stream()
                .filter(e -> !e.getValue().pinned)
                .sorted(Comparator.comparingInt(e -> e.getValue().accessCount))
                .toList();
        for (var entry : evictable) {
            // The total is recomputed after each removal, and eviction stops as soon as it fits;
            // if only pinned entries remain, the total can stay above maxMemoryBytes.
            if (estimatedMemoryBytes() <= maxMemoryBytes) break;
            memoryCache.remove(entry.getKey());
        }
    }
}
