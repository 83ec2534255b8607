package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MigrationAssistant {
    private static final Logger log = LoggerFactory.getLogger(MigrationAssistant.class);
    private final CopyOnWriteArrayList<MigrationResult> migrationHistory = new CopyOnWriteArrayList<>();

    public MigrationResult migrate(String fromVersion, String toVersion) {
        // Rejected calls return a failure result and are not added to the history.
        if (fromVersion == null || toVersion == null || fromVersion.isBlank() || toVersion.isBlank()) {
            return new MigrationResult(false, fromVersion, toVersion, "Invalid version parameters");
        }
        // The comparison is exact, so "1.20" and "1.20.0" count as different versions.
        if (fromVersion.equals(toVersion)) {
            return new MigrationResult(false, fromVersion, toVersion, "Source and target are the same");
        }
        log.info("Migrating from {} to {}", fromVersion, toVersion);
        MigrationResult result = new MigrationResult(true, fromVersion, toVersion,
            "Migration from " + fromVersion + " to " + toVersion + " completed");
        // Only successful migrations are kept, with no size limit.
        migrationHistory.add(result);
        return result;
    }

    public List<String> getMigrationPath(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null) return List.of();
        List<String> path = new ArrayList<>();
        // The path is always exactly two entries, source then target.
        path.add(fromVersion);
        path.add(toVersion);
        return List.copyOf(path);
    }

    public boolean canMigrate(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null) return false;
        try {
            // Compares the versions by their concatenated digits
            int from = Integer.parseInt(fromVersion.replaceAll("[^0-9]", ""));
            int to = Integer.parseInt(toVersion.replaceAll("[^0-9]", ""));
            // Equal digit strings count as migratable. For example, "1.20.4" gives 1204 and
            // "1.21.1" gives 1211, so the result is true.
            return to >= from;
        } catch (NumberFormatException e) {
            // Reached when an id has no digits, or when its digits exceed int range.
            return false;
        }
    }

    public List<MigrationResult> getMigrationHistory() {
        // A snapshot copy; later migrations do not appear in it.
        return List.copyOf(migrationHistory);
    }
}
