/*
 * Brings a JsonConfig up to date by running registered ConfigMigration steps, each of which moves
 * the config from one schema version to another. The current version is stored in the config
 * itself under "_schemaVersion" and defaults to 0. execute walks the migration list, which is kept
 * sorted by fromVersion, and applies each step whose fromVersion matches the running version. It
 * stops at the first Failed result and returns a MigrationReport with the start and end versions,
 * every step result and an overall success flag. The list is copy-on-write and the flag is
 * volatile, so registrations and toggles made on other threads are seen by execute.
 */
package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MigrationEngine {

    private static final Logger log = LoggerFactory.getLogger(MigrationEngine.class);

    /**
     * Kept sorted by fromVersion so one forward pass can chain steps: with 0->1 and 1->2
     * registered, a config at version 0 runs both in a single execute call.
     */
    private final List<ConfigMigration> migrations = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;

    public record MigrationReport(
            String namespace,
            String name,
            int startVersion,
            int endVersion,
            List<ConfigMigration.MigrationResult> results,
            boolean success
    ) {
    }

    public void register(ConfigMigration migration) {
        migrations.add(migration);
        // Re-sorted after every add. The sort is stable, so steps that share a fromVersion keep
        // registration order, and only the first of them runs because the version moves on after
        // it.
        migrations.sort(Comparator.comparingInt(ConfigMigration::fromVersion));
        log.info("Registered migration: {} -> {}: {}",
                migration.fromVersion(), migration.toVersion(), migration.description());
    }

    public void unregister(ConfigMigration migration) {
        migrations.remove(migration);
    }

    public MigrationReport execute(String namespace, String name, JsonConfig config) {
        if (!enabled) {
            // When disabled, the config is left untouched and the report claims success with
            // versions 0 and 0, whatever version is stored.
            return new MigrationReport(namespace, name, 0, 0, List.of(), true);
        }

        int schemaVersion = config.getInt("_schemaVersion", 0);
        int startVersion = schemaVersion;
        List<ConfigMigration.MigrationResult> results = new ArrayList<>();
        boolean allSuccess = true;

        for (ConfigMigration migration : migrations) {
            // Only steps that start exactly at the current version run. A step is never revisited
            // in the same pass, so a chain only advances through versions that appear later in the
            // sorted list.
            if (migration.fromVersion() != schemaVersion) {
                continue;
            }

            ConfigMigration.MigrationContext ctx = new ConfigMigration.MigrationContext(
                    namespace, name, config
            );

            ConfigMigration.MigrationResult result = migration.migrate(ctx);
            results.add(result);

            schemaVersion = migration.toVersion();

            if (result instanceof ConfigMigration.Failed) {
                allSuccess = false;
                log.error("Migration {} -> {} failed",
                        migration.fromVersion(), migration.toVersion());
                break;
            }
            // The version is written only after the step succeeded, so a failed step is retried.
            config.set("_schemaVersion", migration.toVersion());

            log.info("Migration applied: {} -> {}",
                    migration.fromVersion(), migration.toVersion());
        }

        return new MigrationReport(namespace, name,
                startVersion, schemaVersion,
                results, allSuccess);
    }

    /**
     * Returns an immutable snapshot, so later registrations don't show up in it.
     */
    public List<ConfigMigration> getMigrations() {
        return List.copyOf(migrations);
    }

    public int migrationCount() {
        return migrations.size();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clear() {
        migrations.clear();
    }
}
