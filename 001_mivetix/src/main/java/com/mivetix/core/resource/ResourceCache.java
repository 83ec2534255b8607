/*
 * Keeps resource bytes and their checksum in memory by path and counts reads per entry. When a put
 * finds the cache at maxMemoryEntries, evictStale first cuts it to half that size by dropping the
 * least-read entries. Disabling makes get and has behave as if the cache were empty without
 * discarding entries, so they reappear when it is enabled again.
 */
package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ResourceCache {

    private static final Logger log = LoggerFactory.getLogger(ResourceCache.class);

    /**
     * Immutable; get stores a new record from withAccess instead of changing this one.
     */
    public record CacheEntry(byte[] data, String checksum, Instant cachedAt, int accessCount) {
        public CacheEntry withAccess() {
            return new CacheEntry(data, checksum, cachedAt, accessCount + 1);
        }
    }

    private final Map<String, CacheEntry> memoryCache = new ConcurrentHashMap<>();
    private volatile int maxMemoryEntries = 500;
    private volatile boolean enabled = true;

    public void put(String path, byte[] data, String checksum) {
        if (!enabled) return;
        if (memoryCache.size() >= maxMemoryEntries) evictStale();
        memoryCache.put(path, new CacheEntry(data, checksum, Instant.now(), 0));
    }

    public CacheEntry get(String path) {
        if (!enabled) return null;
        CacheEntry entry = memoryCache.get(path);
        if (entry != null) {
            // The count rises by replacing the entry; the caller receives the record as read,
            // before the increment.
            memoryCache.put(path, entry.withAccess());
        }
        return entry;
    }

    public boolean has(String path) {
        // Unlike get, this does not count as an access.
        return enabled && memoryCache.containsKey(path);
    }

    public void remove(String path) { memoryCache.remove(path); }
    public void clear() { memoryCache.clear(); log.info("Resource cache cleared"); }
    public int size() { return memoryCache.size(); }
    public Set<String> getCachedPaths() { return Set.copyOf(memoryCache.keySet()); }

    public void setMaxMemoryEntries(int max) { this.maxMemoryEntries = max; if (memoryCache.size() > max) evictStale(); }
    public int getMaxMemoryEntries() { return maxMemoryEntries; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public Map<String, CacheEntry> getSnapshot() { return Map.copyOf(memoryCache); }

    private void evictStale() {
        // With maxMemoryEntries 500 and 500 entries the target is 250, so the 250 entries with the
        // lowest accessCount are removed; pinning does not exist here, so any entry can go.
        int target = maxMemoryEntries / 2;
        if (memoryCache.size() <= target) return;
        Set<String> evictable = memoryCache.entrySet().stream()
                .sorted((a,b) -> Integer.compare(a.getValue().accessCount(), b.getValue().accessCount()))
                .limit(memoryCache.size() - target)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        evictable.forEach(memoryCache::remove);
        log.info("Evicted {} stale cache entries", evictable.size());
    }
}
