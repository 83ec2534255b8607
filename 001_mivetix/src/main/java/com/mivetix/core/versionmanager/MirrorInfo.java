/*
 * A download mirror's URL, region, priority and latency in milliseconds.
 */
package com.mivetix.core.versionmanager;

public record MirrorInfo(String url, String region, int priority, long latencyMs) {}
