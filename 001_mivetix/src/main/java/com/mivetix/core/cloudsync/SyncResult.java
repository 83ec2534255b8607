/*
 * Outcome of a sync: a success flag, the number of items synced, the conflicts found, and a
 * message.
 */
package com.mivetix.core.cloudsync;

public record SyncResult(boolean success, int synced, int conflicts, String message) {}
