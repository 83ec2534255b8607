/*
 * CDN totals: downloads, bytes, cache hit rate, active edges and mean latency.
 */
package com.mivetix.core.cdn;

public record CDNMetrics(long totalDownloads, long totalBytes, double cacheHitRate, int activeEdges,
                         double averageLatencyMs) {}
