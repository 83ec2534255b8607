package com.mivetix.core.ios;

/**
 * state is "idle" or "syncing"; lastSync is when it last changed, in epoch milliseconds.
 */
public record SyncStatus(String state, long lastSync, int pending, int failed) {
}
