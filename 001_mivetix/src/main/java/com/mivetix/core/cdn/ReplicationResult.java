/*
 * Outcome of copying one asset to an edge node, with its duration.
 */
package com.mivetix.core.cdn;

public record ReplicationResult(String assetId, String edgeNode, boolean success, long durationMs) {}
