package com.mivetix.core.migrationtools;

import java.util.Map;

/**
 * The migration counters, and the same counts by name.
 */
public record MigrationServiceReport(long totalMigrations, long successfulMigrations, long failedMigrations,
                                     long totalRollbacks, long errorCount, Map<String, Long> summary) {}
