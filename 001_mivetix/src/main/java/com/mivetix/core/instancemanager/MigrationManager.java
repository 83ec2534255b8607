/*
 * Produces fixed five-step version migration plans and tracks them per instance in two maps: a
 * history that only grows and the latest plan, which rollbackMigration consumes. migrateLoader
 * checks its arguments and logs, keeping no state.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MigrationManager {
    private static final Logger log = LoggerFactory.getLogger(MigrationManager.class);

    private final ConcurrentHashMap<String, CopyOnWriteArrayList<MigrationPlan>> migrationHistory = new ConcurrentHashMap<>();
    /**
     * At most one plan per instance, replaced by each migrateVersion and removed by a successful
     * rollback.
     */
    private final ConcurrentHashMap<String, MigrationPlan> lastMigration = new ConcurrentHashMap<>();

    public MigrationPlan migrateVersion(String instanceId, String targetVersion) {
        if (instanceId == null || targetVersion == null) {
            // Null arguments give a plan with no steps and no rollback, recorded nowhere.
            return new MigrationPlan(instanceId, null, targetVersion, List.of(), false);
        }
        List<String> steps = new ArrayList<>();
        steps.add("Backup current version");
        steps.add("Download version " + targetVersion);
        steps.add("Update libraries");
        steps.add("Update assets");
        steps.add("Verify installation");
        // The source version is always the literal current.
        var plan = new MigrationPlan(instanceId, "current", targetVersion, List.copyOf(steps), true);
        // The history gains the plan while the latest-plan map replaces any earlier one for the
        // instance.
        migrationHistory.computeIfAbsent(instanceId, k -> new CopyOnWriteArrayList<>()).add(plan);
        lastMigration.put(instanceId, plan);
        log.info("Migration plan created for {} -> {}", instanceId, targetVersion);
        return plan;
    }

    public boolean migrateLoader(String instanceId, String targetLoader) {
        if (instanceId == null || targetLoader == null) return false;
        log.info("Migrating loader for {} to {}", instanceId, targetLoader);
        return true;
    }

    public boolean rollbackMigration(String instanceId) {
        if (instanceId == null) return false;
        var plan = lastMigration.get(instanceId);
        if (plan != null && plan.rollbackAvailable()) {
            log.info("Rolling back migration for {}", instanceId);
            // Removing the plan makes rollback single use: migrate, then rollback returns true,
            // and a second rollback returns false until another migrateVersion. The history still
            // holds the plan.
            lastMigration.remove(instanceId);
            return true;
        }
        return false;
    }

    public List<MigrationPlan> getMigrationHistory(String instanceId) {
        if (instanceId == null) return List.of();
        var history = migrationHistory.get(instanceId);
        return history != null ? List.copyOf(history) : List.of();
    }
}
