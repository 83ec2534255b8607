package com.mivetix.core.cache;

/**
 * A value held by the in-memory or distributed cache until expiresAt (epoch milliseconds).
 */
public record CachedObject(String key, Object value, long expiresAt) {}
