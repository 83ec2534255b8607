package com.mivetix.core.launcher;

/**
 * The launcher's cache, handed out by PrimaryManager.cacheManager(). The launcher keeps nothing in
 * it yet.
 */
public class CacheManager {
}
