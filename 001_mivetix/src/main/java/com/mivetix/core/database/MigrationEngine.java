/*
 * Keeps migration scripts by version, runs one on the pool's database when asked, and tracks the
 * applied results in order together with the current version. createMigration must register a
 * version before applyMigration can run it. A successful apply sets the current version and
 * appends a result, while rollbackMigration only removes results and resets the version to the
 * last one left, without running any SQL. getPendingMigrations compares registered versions
 * against applied results.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Migration engine. Manages database migrations.
 */
public class MigrationEngine {
    private static final Logger log = LoggerFactory.getLogger(MigrationEngine.class);

    /**
     * Registering an existing version replaces its script.
     */
    private final ConcurrentHashMap<String, MigrationScript> migrations;
    /**
     * Applied results in apply order. The same version can appear more than once, and the last
     * element decides the version after a rollback.
     */
    private final List<MigrationResult> applied;
    /**
     * Starts at "0.0.0", the same value used when no applied result is left.
     */
    private final AtomicReference<String> currentVersion;
    private final ConnectionPool connectionPool;

    public MigrationEngine(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        this.migrations = new ConcurrentHashMap<>();
        this.applied = new CopyOnWriteArrayList<>();
        this.currentVersion = new AtomicReference<>("0.0.0");
    }

    public void createMigration(String version, String description, String script) {
        if (version == null || description == null || script == null) return;
        migrations.put(version, new MigrationScript(version, description, script));
        log.info("Created migration {}: {}", version, description);
    }

    public MigrationResult applyMigration(String version) {
        // A null version fails with an empty message and no database access.
        if (version == null) return new MigrationResult(false, version, "", 0);
        var script = migrations.get(version);
        if (script == null) return new MigrationResult(false, version, "migration not found", 0);
        var start = Instant.now().toEpochMilli();
        // The script runs on the pool's database. A failing script leaves the version as it was.
        try (Statement statement = connectionPool.database().createStatement()) {
            statement.execute(script.script);
        } catch (SQLException e) {
            log.warn("Migration {} failed: {}", version, e.getMessage());
            return new MigrationResult(false, version, e.getMessage(), Instant.now().toEpochMilli() - start);
        }
        // The version changes only after the script ran without an exception.
        currentVersion.set(version);
        var duration = Instant.now().toEpochMilli() - start;
        var result = new MigrationResult(true, version, script.description, duration);
        applied.add(result);
        log.info("Applied migration {}", version);
        return result;
    }

    public boolean rollbackMigration(String version) {
        if (version == null) return false;
        // Removes every applied result for that version, not just the latest. For example, applied
        // [1.0, 2.0, 1.0] with a rollback of 1.0 leaves [2.0], so the current version becomes 2.0.
        var removed = applied.removeIf(r -> r.version().equals(version));
        if (removed) {
            // Rolling back a version that was never applied returns false and leaves the current
            // version unchanged.
            var prev = applied.isEmpty() ? "0.0.0" : applied.get(applied.size() - 1).version();
            currentVersion.set(prev);
            log.info("Rolled back migration {}", version);
        }
        return removed;
    }

    public List<String> getPendingMigrations() {
        var pending = new ArrayList<String>();
        for (String k : migrations.keySet()) {
            // The whole applied list is scanned for each registered version. Pending order follows
            // the map's iteration order, not version order.
            var isApplied = applied.stream().anyMatch(r -> r.version().equals(k));
            if (!isApplied) {
                pending.add(k);
            }
        }
        return List.copyOf(pending);
    }

    public List<MigrationResult> getAppliedMigrations() {
        return List.copyOf(applied);
    }

    public String getCurrentVersion() {
        return currentVersion.get();
    }

    public boolean validateMigration(String version) {
        if (version == null) return false;
        var script = migrations.get(version);
        return script != null;
    }

    /**
     * applyMigration reads the script and description from this record directly.
     */
    private record MigrationScript(String version, String description, String script) {}
}
