/*
 * Tracks a current version string, starting at 1.0.0, and keeps a history record of every migrate
 * and rollback call with its outcome and time.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class MigrationManager {
    private static final Logger log = LoggerFactory.getLogger(MigrationManager.class);
    private final CopyOnWriteArrayList<MigrationRecord> history = new CopyOnWriteArrayList<>();
    private final AtomicReference<String> currentVersion = new AtomicReference<>("1.0.0");

    public boolean migrate(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null) return false;
        // Success depends only on the two arguments differing, not on the current version:
        // migrate("1.0.0", "2.0.0") sets the current version to 2.0.0 whatever it was, while equal
        // arguments are recorded as a failure and leave it unchanged.
        boolean success = !fromVersion.equals(toVersion);
        MigrationRecord record = new MigrationRecord(fromVersion, toVersion, System.currentTimeMillis(), success);
        history.add(record);
        if (success) {
            currentVersion.set(toVersion);
            log.info("Migration: {} -> {} successful", fromVersion, toVersion);
        } else {
            log.warn("Migration: {} -> {} failed (same version)", fromVersion, toVersion);
        }
        return success;
    }

    public String getCurrentVersion() { return currentVersion.get(); }

    public List<MigrationRecord> getMigrationHistory() { return List.copyOf(history); }

    public boolean rollback(String version) {
        if (version == null) return false;
        // Any non-null version is accepted; the record takes the version current before the call
        // as its from value and is always marked successful.
        String previous = currentVersion.get();
        currentVersion.set(version);
        MigrationRecord record = new MigrationRecord(previous, version, System.currentTimeMillis(), true);
        history.add(record);
        log.info("Migration rolled back: {} -> {}", previous, version);
        return true;
    }
}
