/*
 * Result of a sync run: success flag and counts of synced and failed items.
 */
package com.mivetix.core.steamdeck;

public record SyncOutcome(boolean success, int itemsSynced, int itemsFailed) {
}
