package com.mivetix.core.migrationtools;

import java.time.Instant;
import java.util.List;

/**
 * One migration of the given asset types (folders under the source) from a source folder to a
 * target folder, with its status and when that status was set.
 */
public record MigrationJob(String jobId, String sourcePath, String targetPath, List<String> assetTypes,
                           String status, Instant updatedAt) {}
