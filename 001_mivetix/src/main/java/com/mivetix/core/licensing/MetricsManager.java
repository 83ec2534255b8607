package com.mivetix.core.licensing;

import java.util.concurrent.atomic.AtomicLong;

/** Counts validation cache hits and misses and the total time spent validating. */
public class MetricsManager {
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();
    private final AtomicLong validationTimeMs = new AtomicLong();

    public void recordCacheHit() { cacheHits.incrementAndGet(); }

    public void recordCacheMiss() { cacheMisses.incrementAndGet(); }

    public void recordValidationTime(long millis) { validationTimeMs.addAndGet(millis); }
}
