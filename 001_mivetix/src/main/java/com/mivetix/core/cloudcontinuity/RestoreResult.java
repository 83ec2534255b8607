/*
 * Outcome of a restore: a success flag, the snapshot's id, a message and how many items were
 * restored.
 */
package com.mivetix.core.cloudcontinuity;

public record RestoreResult(boolean success, String snapshotId, String message, int restoredItems) {}
