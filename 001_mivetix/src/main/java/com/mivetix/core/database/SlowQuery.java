/*
 * A slow run of a query; QueryOptimizer lists these by durationMs, largest first.
 */
package com.mivetix.core.database;

public record SlowQuery(String query, long durationMs, String reason, long timestamp) {}
