/*
 * The outcome of a sync: success, items synced, conflicts met and a message.
 */
package com.mivetix.core.ioscompanion;

public record SyncResult(boolean success, int synced, int conflicts, String message) {
}
