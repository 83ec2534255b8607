/*
 * Limits calls per key in fixed one-minute windows held in a concurrent map.
 */
package com.mivetix.core.apigateway;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fixed one-minute windows per key: at most LIMIT_PER_MINUTE requests in each window.
 */
public class RateLimiter {

    public record RateLimitStatus(boolean allowed, int remaining, long resetAtMs) {}

    private static final int LIMIT_PER_MINUTE = 100;
    private static final long WINDOW_MS = 60_000;

    private record Window(long startMs, int count) {}

    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    public RateLimitStatus checkLimit(String key) {
        long now = System.currentTimeMillis();
        // compute updates each key atomically: a missing window or one 60000 ms old restarts at 1,
        // else the count rises; refused calls count too, so the 101st call gets allowed false and
        // remaining 0.
        Window window = windows.compute(key, (k, w) -> w == null || now - w.startMs() >= WINDOW_MS
                ? new Window(now, 1) : new Window(w.startMs(), w.count() + 1));
        return new RateLimitStatus(window.count() <= LIMIT_PER_MINUTE,
                Math.max(0, LIMIT_PER_MINUTE - window.count()), window.startMs() + WINDOW_MS);
    }
}
