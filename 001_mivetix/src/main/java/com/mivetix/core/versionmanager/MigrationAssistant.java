/*
 * Validates pairs of version ids, records each accepted migration in a thread-safe history, and
 * compares dotted version strings to tell whether a move goes forward. migrate does not call
 * canMigrate, so it accepts any two non-blank ids that differ, including downgrades and
 * non-numeric ids. getMigrationHistory returns a snapshot in insertion order.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MigrationAssistant {
    private static final Logger log = LoggerFactory.getLogger(MigrationAssistant.class);
    /**
     * CopyOnWriteArrayList lets getMigrationHistory copy the list while migrate appends to it from
     * another thread.
     */
    private final CopyOnWriteArrayList<MigrationResult> migrationHistory = new CopyOnWriteArrayList<>();

    public MigrationResult migrate(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null || fromVersion.isBlank() || toVersion.isBlank()) {
            // Rejected pairs return a failed result and are not added to the history.
            return new MigrationResult(false, fromVersion, toVersion, "Invalid version parameters");
        }
        // The comparison is exact and case-sensitive, so "1.20" and "1.20.0" are treated as
        // different and the pair is accepted.
        if (fromVersion.equals(toVersion)) {
            return new MigrationResult(false, fromVersion, toVersion, "Source and target are the same");
        }
        log.info("Migrating from {} to {}", fromVersion, toVersion);
        MigrationResult result = new MigrationResult(true, fromVersion, toVersion,
            "Migration from " + fromVersion + " to " + toVersion + " completed");
        migrationHistory.add(result);
        return result;
    }

    /**
     * The path always has exactly two entries, the endpoints in order, and no intermediate
     * versions.
     */
    public List<String> getMigrationPath(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null) return List.of();
        List<String> path = new ArrayList<>();
        path.add(fromVersion);
        path.add(toVersion);
        return List.copyOf(path);
    }

    public boolean canMigrate(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null) return false;
        try {
            // Compares the dot-separated parts as numbers, a missing part counting as 0. Equal
            // versions count as migratable; "1.20.4" to "1.21" is true and "1.21" to "1.20.4" false.
            String[] from = fromVersion.split("\\.");
            // An empty id splits into one empty part, and "1..2" has an empty middle part. Parsing
            // an empty part fails, so both give false.
            String[] to = toVersion.split("\\.");
            for (int i = 0; i < Math.max(from.length, to.length); i++) {
                int f = i < from.length ? Integer.parseInt(from[i]) : 0;
                int t = i < to.length ? Integer.parseInt(to[i]) : 0;
                if (f != t) return t > f;
            }
            return true;
        } catch (NumberFormatException e) {
            // Reached when a compared part is not a number or exceeds int range.
            return false;
        }
    }

    public List<MigrationResult> getMigrationHistory() {
        return List.copyOf(migrationHistory);
    }
}
