package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Backup coordinator. Orchestrates backup and restore operations.
 */
public class BackupCoordinator {
    private static final Logger log = LoggerFactory.getLogger(BackupCoordinator.class);

    /**
     * Keyed by backupId. Creating a backup with an id already in use replaces its status.
     */
    private final ConcurrentHashMap<String, BackupStatus> backups;
    private final AtomicLong totalSize;
    private volatile String cronExpression;

    public BackupCoordinator() {
        this.backups = new ConcurrentHashMap<>();
        this.totalSize = new AtomicLong();
        this.cronExpression = "";
    }

    public boolean createBackup(String backupId, List<String> tables) {
        if (backupId == null || backupId.isBlank() || tables == null) return false;
        var now = Instant.now().toEpochMilli();
        // Size is estimated at 1024 bytes per table. Three tables give 3072, and an empty list
        // gives 0.
        var size = tables.size() * 1024L;
        // Status is "completed" at once, with the end time set 5000 ms after the start.
        var status = new BackupStatus(backupId, "completed", size, now, now + 5000);
        backups.put(backupId, status);
        totalSize.addAndGet(size);
        log.info("Created backup {} with {} tables", backupId, tables.size());
        return true;
    }

    public boolean restoreBackup(String backupId) {
        // Restore only checks that the id is known.
        if (backupId == null) return false;
        var backup = backups.get(backupId);
        if (backup == null) return false;
        log.info("Restored backup {}", backupId);
        return true;
    }

    public BackupStatus getBackupStatus(String backupId) {
        if (backupId == null) return null;
        return backups.get(backupId);
    }

    public List<BackupStatus> listBackups() {
        return List.copyOf(backups.values());
    }

    public boolean deleteBackup(String backupId) {
        if (backupId == null) return false;
        var removed = backups.remove(backupId);
        if (removed != null) {
            // Takes back the size that was added when this backup was created.
            totalSize.addAndGet(-removed.sizeBytes());
            log.info("Deleted backup {}", backupId);
            return true;
        }
        return false;
    }

    public void scheduleBackup(String cronExpression) {
        // A null expression keeps the previous schedule. The text is stored without parsing.
        if (cronExpression != null) {
            this.cronExpression = cronExpression;
            log.info("Scheduled backup with cron: {}", cronExpression);
        }
    }

}
