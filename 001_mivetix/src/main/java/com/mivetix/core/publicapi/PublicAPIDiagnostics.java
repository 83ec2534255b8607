/*
 * Keeps running totals of public API traffic in atomic counters, so many request threads can
 * record at once without locking. recordRequest adds one request and its duration, which
 * averageLatencyMs divides back out. Each of the other record methods bumps one counter, and
 * recordError also logs a warning. Each getter reads its counter separately, so values read
 * together may come from slightly different moments.
 */
package com.mivetix.core.publicapi;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the requests, their total time, auth failures, rate limit hits and errors.
 */
public class PublicAPIDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(PublicAPIDiagnostics.class);

    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong totalLatencyMs = new AtomicLong();
    private final AtomicLong authFailures = new AtomicLong();
    private final AtomicLong rateLimitHits = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordRequest(String method, int statusCode, long durationMs) {
        requests.incrementAndGet();
        totalLatencyMs.addAndGet(durationMs);
        log.debug("{} answered {} in {} ms", method, statusCode, durationMs);
    }

    public void recordAuthFailure() {
        authFailures.incrementAndGet();
    }

    public void recordRateLimitHit() {
        rateLimitHits.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("Public API error from {}: {}", source, message);
    }

    public long totalRequests() {
        return requests.get();
    }

    public double averageLatencyMs() {
        long count = requests.get();
        // Zero requests gives 0.0 instead of dividing by zero; for example, 3 requests totalling
        // 150 ms give 50.0.
        return count == 0 ? 0.0 : (double) totalLatencyMs.get() / count;
    }

    public long authFailures() {
        return authFailures.get();
    }

    public long rateLimitHits() {
        return rateLimitHits.get();
    }
}
