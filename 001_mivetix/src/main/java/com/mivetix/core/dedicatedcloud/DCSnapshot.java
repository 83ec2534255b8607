/*
 * A tenant's snapshot with creation instant, byte size and status.
 */
package com.mivetix.core.dedicatedcloud;

import java.time.Instant;

public record DCSnapshot(String snapshotId, String tenantId, Instant createdAt, long sizeBytes, String status) {}
