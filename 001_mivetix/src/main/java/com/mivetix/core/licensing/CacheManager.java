/*
 * Outcomes sit in a map from user id to a map from feature to boolean. Both levels are concurrent
 * maps, so several threads can read and write without locks.
 */
package com.mivetix.core.licensing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Cached validation outcomes per user and feature, kept until the user's entries are invalidated. */
public class CacheManager {
    private final ConcurrentMap<String, Map<String, Boolean>> cache = new ConcurrentHashMap<>();

    /**
     * Returns null, not false, when nothing is cached for the user or the feature, so callers can
     * tell a miss from a cached failure.
     */
    public Boolean getCached(String userId, String feature) {
        Map<String, Boolean> userCache = cache.get(userId);
        return userCache != null ? userCache.get(feature) : null;
    }

    public void cache(String userId, String feature, boolean valid) {
        // computeIfAbsent creates each user's inner map atomically, so two first writes for the
        // same user don't lose each other.
        cache.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(feature, valid);
    }

    /**
     * Drops every feature cached for the user at once; nothing removes a single feature.
     */
    public void invalidate(String userId) {
        cache.remove(userId);
    }
}
