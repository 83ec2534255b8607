/*
 * Outcome of a sync: success flag, devices synced and a message.
 */
package com.mivetix.core.crossdevice;

public record SyncResult(boolean success, int devicesSynced, String message) {
}
