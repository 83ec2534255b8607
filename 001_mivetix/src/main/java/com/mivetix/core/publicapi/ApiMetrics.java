package com.mivetix.core.publicapi;

/**
 * The request counters of the public API.
 */
public record ApiMetrics(long totalRequests, double averageLatencyMs, int endpointCount, int authFailures,
                         int rateLimitHits) {}
