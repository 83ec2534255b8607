package com.mivetix.core.migrationtools;

/**
 * The compatibility check MigrationManager runs before a migration: the source folder and the
 * versions, as MigrationEngine.analyze checks them.
 */
public class CompatibilityAnalyzer extends MigrationEngine {
}
