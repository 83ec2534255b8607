package com.mivetix.core.repair;

/**
 * A rollback of a component to one of its snapshots: "pending" until committed, then "committed"
 * (or "failed" when the snapshot could not be restored).
 */
public record CoordinatedRollback(String id, String component, String snapshotId, String status, long createdAt) {}
