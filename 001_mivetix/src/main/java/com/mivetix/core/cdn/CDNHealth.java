/*
 * CDN health: a status, active edge count, latency and uptime in milliseconds.
 */
package com.mivetix.core.cdn;

public record CDNHealth(String status, int activeEdges, double latencyMs, long uptimeMs) {}
