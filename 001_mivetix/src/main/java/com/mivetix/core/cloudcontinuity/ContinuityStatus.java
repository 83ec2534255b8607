/*
 * Continuity state as an active flag, the last snapshot and resume times, and the snapshot count.
 */
package com.mivetix.core.cloudcontinuity;

public record ContinuityStatus(boolean active, long lastSnapshotAt, long lastResumeAt, int snapshotCount) {}
