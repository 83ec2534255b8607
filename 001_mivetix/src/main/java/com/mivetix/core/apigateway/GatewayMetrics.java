/*
 * Gateway snapshot: request count, mean latency, routes, healthy services, cache hit percent.
 */
package com.mivetix.core.apigateway;

public record GatewayMetrics(long totalRequests, double averageLatencyMs, int activeRoutes, int healthyServices,
                             int cacheHitRatePercent) {}
