package com.mivetix.core.publicapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Allows each API key a number of requests per path in each window of time; the window starts with
 * the key's first request to the path.
 */
public class RateLimitHandler {
    static final int MAX_REQUESTS = 60;
    static final long WINDOW_MS = 60_000L;

    private final Map<String, long[]> windows = new ConcurrentHashMap<>();

    public RateLimitStatus checkLimit(String apiKey, String path) {
        long now = System.currentTimeMillis();
        // Each window holds its reset time and the requests counted in it.
        long[] window = windows.compute(apiKey + " " + path, (key, w) ->
                w == null || now >= w[0] ? new long[] {now + WINDOW_MS, 1} : new long[] {w[0], w[1] + 1});
        boolean allowed = window[1] <= MAX_REQUESTS;
        return new RateLimitStatus(allowed, (int) Math.max(0, MAX_REQUESTS - window[1]), window[0]);
    }
}
