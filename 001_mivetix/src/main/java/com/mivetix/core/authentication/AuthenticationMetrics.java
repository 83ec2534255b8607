/*
 * Aggregates authentication timing, token refresh counts, per-provider usage and concurrent
 * session counts in lock-free atomics. AuthenticationManager feeds in durations, refreshes, and
 * session starts and ends. averageAuthDurationMs, providerUsage and snapshot derive read-only
 * views from the raw counters.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AuthenticationMetrics {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationMetrics.class);

    /**
     * Sum of recorded durations in milliseconds; dividing by durationCount gives the average.
     */
    private final AtomicLong totalDuration = new AtomicLong();
    private final AtomicLong durationCount = new AtomicLong();
    private final AtomicLong tokenRefreshes = new AtomicLong();
    private final ConcurrentHashMap<String, AtomicLong> providerUsage = new ConcurrentHashMap<>();
    private final AtomicInteger maxConcurrent = new AtomicInteger();
    /**
     * Raised on session start and lowered on session end; maxConcurrent keeps the highest value
     * this has reached.
     */
    private final AtomicInteger currentConcurrent = new AtomicInteger();

    public void recordAuthDuration(long millis) {
        totalDuration.addAndGet(millis);
        durationCount.incrementAndGet();
        log.debug("Recorded auth duration: {}ms", millis);
    }

    public void recordTokenRefresh() {
        tokenRefreshes.incrementAndGet();
    }

    public void recordProviderUsage(String provider) {
        if (provider == null) {
            return;
        }
        // computeIfAbsent creates the counter at most once per provider, so concurrent first uses
        // of a name all land on the same AtomicLong.
        providerUsage.computeIfAbsent(provider, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordConcurrentSession() {
        int current = currentConcurrent.incrementAndGet();
        int max;
        // Raise the recorded maximum without losing concurrent updates
        do {
            max = maxConcurrent.get();
        } while (current > max && !maxConcurrent.compareAndSet(max, current));
    }

    public void recordSessionEnded() {
        currentConcurrent.decrementAndGet();
    }

    public long totalAuthDuration() {
        return totalDuration.get();
    }

    public long totalTokenRefreshes() {
        return tokenRefreshes.get();
    }

    /**
     * With no recordings it returns 0.0 instead of dividing by zero; durations of 30 and 50 give
     * 40.0.
     */
    public double averageAuthDurationMs() {
        long count = durationCount.get();
        if (count == 0) {
            return 0.0;
        }
        return (double) totalDuration.get() / count;
    }

    public Map<String, Long> providerUsage() {
        // Copies plain values into a new HashMap, so later updates do not change what the caller
        // holds and the caller's edits do not reach the counters.
        Map<String, Long> result = new HashMap<>();
        providerUsage.forEach((k, v) -> result.put(k, v.get()));
        return result;
    }

    public int maxConcurrentSessions() {
        return maxConcurrent.get();
    }

    public record MetricsSnapshot(
            long totalAuthDuration,
            long totalTokenRefreshes,
            double avgDurationMs,
            Map<String, Long> providerUsage,
            int maxConcurrent
    ) {}

    /**
     * Fields are read one by one, so the snapshot may mix values from slightly different moments.
     */
    public MetricsSnapshot snapshot() {
        return new MetricsSnapshot(
                totalDuration.get(),
                tokenRefreshes.get(),
                averageAuthDurationMs(),
                providerUsage(),
                maxConcurrent.get()
        );
    }
}
