/*
 * Writes plain-text backups of DataStore contents and restores a store from its latest recorded
 * backup. createBackup writes one "key=value" line per entry to a uniquely named .bak file and
 * records it under the store name, so only the newest backup per store is tracked while older
 * files stay on disk. recover backs up every dirty store, marks it clean once the backup succeeds,
 * and sums up the outcome in a RecoveryReport. The enabled flag gates only backup creation;
 * restoring works either way.
 */
package com.mivetix.core.persistence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RecoveryCoordinator {

    private static final Logger log = LoggerFactory.getLogger(RecoveryCoordinator.class);

    /**
     * recoveredStores lists names, with stores that needed no backup suffixed " (clean)". success
     * is true only when failedStores is empty, so warnings alone do not fail a report.
     */
    public record RecoveryReport(
            String id,
            Instant timestamp,
            List<String> recoveredStores,
            List<String> failedStores,
            List<String> warnings,
            boolean success
    ) {}

    public record BackupEntry(
            String storeName,
            Path backupPath,
            Instant createdAt
    ) {}

    /**
     * Store name to its most recent backup; a new backup replaces the previous entry.
     */
    private final Map<String, BackupEntry> backups = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public Path createBackup(DataStore store, Path backupDir) {
        // When disabled it returns null, which recover counts as a failed store.
        if (!enabled) return null;

        try {
            Files.createDirectories(backupDir);
            // A random UUID keeps repeated backups of one store from overwriting each other,
            // giving names like "players_<uuid>.bak".
            Path backupFile = backupDir.resolve(store.name() + "_" + UUID.randomUUID() + ".bak");
            StringBuilder sb = new StringBuilder();
            // Each value is written in its toString form, so restore gets strings back regardless
            // of the original type.
            store.all().forEach((k, v) -> sb.append(k).append("=").append(v).append("\n"));
            Files.writeString(backupFile, sb.toString());

            var entry = new BackupEntry(store.name(), backupFile, Instant.now());
            backups.put(store.name(), entry);
            log.info("Backup created for store '{}' at {}", store.name(), backupFile);
            return backupFile;
        } catch (Exception e) {
            log.error("Failed to create backup for store '{}': {}", store.name(), e.getMessage());
            return null;
        }
    }

    public boolean restoreBackup(String storeName, DataStore store) {
        var entry = backups.get(storeName);
        // A recorded entry whose file has since been deleted also returns false, leaving the store
        // untouched.
        if (entry == null || !Files.exists(entry.backupPath())) {
            log.warn("No backup found for store '{}'", storeName);
            return false;
        }

        try {
            String content = Files.readString(entry.backupPath());
            // The clear happens only after the file was read successfully, so a read failure
            // leaves the store as it was.
            store.clear();
            for (String line : content.split("\n")) {
                if (line.contains("=")) {
                    // Splits at the first "=", so "a=b=c" restores key "a" with value "b=c". Lines
                    // without "=", such as empty lines, are skipped.
                    int idx = line.indexOf("=");
                    String key = line.substring(0, idx);
                    String value = line.substring(idx + 1);
                    store.put(key, value);
                }
            }
            log.info("Restored store '{}' from backup", storeName);
            return true;
        } catch (Exception e) {
            log.error("Failed to restore store '{}': {}", storeName, e.getMessage());
            return false;
        }
    }

    public RecoveryReport recover(List<DataStore> stores, Path backupDir) {
        List<String> recovered = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        for (DataStore store : stores) {
            try {
                // Clean stores are not backed up but still count as recovered.
                if (store.isDirty()) {
                    Path backup = createBackup(store, backupDir);
                    if (backup != null) {
                        store.markClean();
                        recovered.add(store.name());
                    } else {
                        failed.add(store.name());
                    }
                } else {
                    recovered.add(store.name() + " (clean)");
                }
            } catch (Exception e) {
                failed.add(store.name());
                warnings.add("Error recovering " + store.name() + ": " + e.getMessage());
            }
        }

        boolean success = failed.isEmpty();
        var report = new RecoveryReport(UUID.randomUUID().toString(), Instant.now(),
                recovered, failed, warnings, success);
        log.info("Recovery completed: {} recovered, {} failed", recovered.size(), failed.size());
        return report;
    }

    /**
     * Returns an unmodifiable snapshot, so later backups do not show up in it.
     */
    public List<BackupEntry> getBackups() { return List.copyOf(backups.values()); }
    public boolean hasBackup(String storeName) { return backups.containsKey(storeName); }
    /**
     * Forgets only the record; the backup file stays on disk, and restoreBackup then returns false
     * for that store.
     */
    public void removeBackup(String storeName) { backups.remove(storeName); }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void clear() { backups.clear(); }
}
