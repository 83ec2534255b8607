package com.mivetix.core.publicapi;

/**
 * Whether a request is within its key's limit, the requests left, and when the window resets
 * (epoch milliseconds).
 */
public record RateLimitStatus(boolean allowed, int remaining, long resetAtMs) {}
