package com.mivetix.core.cache;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the cache's hits, misses and evictions, and holds its last reported size.
 */
public class CacheDiagnostics {

    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final AtomicLong evictions = new AtomicLong();
    private final AtomicInteger size = new AtomicInteger();

    public void recordHit() { hits.incrementAndGet(); }
    public void recordMiss() { misses.incrementAndGet(); }
    public void recordEviction() { evictions.incrementAndGet(); }
    public void setSize(int size) { this.size.set(size); }

    public long totalHits() { return hits.get(); }
    public long totalMisses() { return misses.get(); }
    public long totalEvictions() { return evictions.get(); }

    /** Hits over all lookups, 0 before any lookup. */
    public double hitRate() {
        long total = hits.get() + misses.get();
        return total == 0 ? 0.0 : (double) hits.get() / total;
    }
}
