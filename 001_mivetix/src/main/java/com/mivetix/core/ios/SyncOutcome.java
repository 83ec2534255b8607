/*
 * The outcome of a sync: success, the counts of items synced and failed, and a message.
 */
package com.mivetix.core.ios;

public record SyncOutcome(boolean success, int itemsSynced, int itemsFailed, String message) {
}
