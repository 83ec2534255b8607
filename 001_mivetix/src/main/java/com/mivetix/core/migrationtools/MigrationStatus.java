package com.mivetix.core.migrationtools;

import java.time.Instant;

/**
 * Where a migration job stands.
 */
public record MigrationStatus(String jobId, String status, int progressPercent, String phase, Instant updatedAt) {}
