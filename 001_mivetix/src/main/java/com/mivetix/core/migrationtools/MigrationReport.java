package com.mivetix.core.migrationtools;

import java.time.Instant;

/**
 * The result of a migration job: the files found intact in the target, those missing or
 * different, and the bytes that came over.
 */
public record MigrationReport(String jobId, String sourcePath, String targetPath, int filesMigrated,
                              int filesFailed, long bytesMigrated, boolean success, Instant generatedAt) {}
