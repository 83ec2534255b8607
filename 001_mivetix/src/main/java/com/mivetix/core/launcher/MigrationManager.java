/*
 * Tracks a current version string, starting at "1.0.0", and appends a timestamped MigrationLog for
 * every non-null migrate or rollback call, whether it succeeds or not.
 */
package com.mivetix.core.launcher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class MigrationManager {

    private static final Logger log = LoggerFactory.getLogger(MigrationManager.class);

    private final CopyOnWriteArrayList<MigrationLog> history = new CopyOnWriteArrayList<>();
    private final AtomicReference<String> version = new AtomicReference<>("1.0.0");

    public boolean migrate(String fromVersion, String toVersion) {
        if (fromVersion == null || toVersion == null) {
            return false;
        }

        // Only identical versions fail, so migrate("1.0.0", "1.0.0") logs a failed entry and keeps
        // the version; fromVersion is never compared with the current version.
        boolean success = !fromVersion.equals(toVersion);
        history.add(new MigrationLog(fromVersion, toVersion, System.currentTimeMillis(), success));

        if (success) {
            version.set(toVersion);
            log.info("Migration: {} -> {}", fromVersion, toVersion);
        }
        return success;
    }

    public String getVersion() {
        return version.get();
    }

    public List<MigrationLog> getHistory() {
        // Returns an unmodifiable snapshot, so entries added later do not show up in it.
        return List.copyOf(history);
    }

    public boolean rollback(String version) {
        if (version == null) {
            return false;
        }
        String previous = this.version.get();
        // Any non-null version is accepted and logged as a successful entry from the current one,
        // for example from 2.0.0 back to 1.0.0.
        this.version.set(version);
        history.add(new MigrationLog(previous, version, System.currentTimeMillis(), true));
        log.info("Rollback: {} -> {}", previous, version);
        return true;
    }
}
