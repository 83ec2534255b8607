/*
 * Download and byte counts with mean latency for one region.
 */
package com.mivetix.core.cdn;

public record RegionalStats(String region, long downloads, long bytes, double averageLatencyMs) {}
