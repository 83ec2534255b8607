package com.mivetix.core.cache;

/**
 * A cached value in a namespace; times are epoch milliseconds.
 */
public record CacheEntry(String namespace, String key, Object value, long createdAt, long expiresAt) {}
