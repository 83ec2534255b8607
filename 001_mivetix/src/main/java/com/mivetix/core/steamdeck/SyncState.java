package com.mivetix.core.steamdeck;

/**
 * status is "idle" or "syncing"; lastSync is when it last changed, in epoch milliseconds.
 */
public record SyncState(String status, long lastSync, int pending) {
}
