/*
 * Cache counters with the current size, hit rate and whether the cache is available.
 */
package com.mivetix.core.cache;

public record CacheStats(long hits, long misses, long evictions, int size, double hitRate, boolean available) {}
