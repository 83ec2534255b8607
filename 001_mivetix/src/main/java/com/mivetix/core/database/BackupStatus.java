/*
 * A backup's status with its byte size, start and completion times.
 */
package com.mivetix.core.database;

public record BackupStatus(String backupId, String status, long sizeBytes, long startedAt, long completedAt) {}
