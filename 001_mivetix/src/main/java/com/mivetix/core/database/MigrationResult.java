/*
 * Outcome of a migration to a version, with message and duration.
 */
package com.mivetix.core.database;

public record MigrationResult(boolean success, String version, String message, long durationMs) {}
