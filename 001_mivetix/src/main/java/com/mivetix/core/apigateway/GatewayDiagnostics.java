/*
 * Counts gateway requests, auth failures, rate-limit hits, upstream failures and errors in atomic
 * longs, so concurrent callers record without locks, and sums request durations for the average.
 * Upstream failures and errors are also logged at warn level.
 */
package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the gateway's requests and their outcomes.
 */
public class GatewayDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(GatewayDiagnostics.class);

    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong totalDurationMs = new AtomicLong();
    private final AtomicLong authFailures = new AtomicLong();
    private final AtomicLong rateLimitHits = new AtomicLong();
    private final AtomicLong circuitBreaks = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    /**
     * Adds the duration to the sum that averageResponseTimeMs divides by the request count.
     */
    public void recordRequest(String method, int statusCode, long durationMs) {
        requests.incrementAndGet();
        totalDurationMs.addAndGet(durationMs);
    }

    public void recordAuthFailure() { authFailures.incrementAndGet(); }

    public void recordRateLimitHit() { rateLimitHits.incrementAndGet(); }

    public void recordCircuitBreak(String serviceName) {
        circuitBreaks.incrementAndGet();
        log.warn("Upstream {} failed or is circuit-broken", serviceName);
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("Gateway error from {}: {}", source, message);
    }

    /** Requests that reached a route, cached or not. */
    public long totalRequests() { return requests.get(); }

    /**
     * Mean duration per recorded request, e.g. 3 requests totalling 150 ms give 50.0; with no
     * requests it returns 0.0 instead of dividing by zero.
     */
    public double averageResponseTimeMs() {
        long count = requests.get();
        return count == 0 ? 0.0 : (double) totalDurationMs.get() / count;
    }
}
