/*
 * A sync summary: items synced, conflicts and the duration in milliseconds.
 */
package com.mivetix.core.ioscompanion;

public record SyncSummary(int synced, int conflicts, long durationMs) {
}
