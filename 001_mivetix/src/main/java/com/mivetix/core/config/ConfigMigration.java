package com.mivetix.core.config;

/**
 * One step that upgrades a config from one schema version to the next.
 */
public interface ConfigMigration {

    int fromVersion();

    int toVersion();

    String description();

    MigrationResult migrate(MigrationContext context);

    record MigrationContext(String namespace, String name, JsonConfig config) {
    }

    sealed interface MigrationResult permits Success, Failed {
    }

    record Success() implements MigrationResult {
    }

    record Failed(String reason) implements MigrationResult {
    }
}
