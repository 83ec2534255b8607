package com.mivetix.core.cache;

/**
 * Tells subscribers of a namespace that a key was invalidated, when and by what.
 */
public record InvalidationEvent(String namespace, String key, long timestamp, String source) {}
