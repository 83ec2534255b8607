/*
 * Connection pool counts: active, idle, maximum and waiting requests.
 */
package com.mivetix.core.database;

public record PoolStatus(int activeConnections, int idleConnections, int maxConnections, int waitingRequests) {}
