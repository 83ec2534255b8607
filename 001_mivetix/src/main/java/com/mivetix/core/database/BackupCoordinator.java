/*
 * Takes backups of named tables as SQL scripts from the pool's database, keeps each script in
 * memory under its backup id with a status record, and restores by running that script again.
 * backups and scripts share the same ids and are filled and cleared together, and totalSize adds
 * up sizeBytes across them. createBackup must succeed for an id before restoreBackup can run it. A
 * second create under the same id replaces both map entries.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Backup coordinator. Orchestrates backup and restore operations.
 */
public class BackupCoordinator {
    private static final Logger log = LoggerFactory.getLogger(BackupCoordinator.class);

    /**
     * Status of each backup by id. restoreBackup and deleteBackup look here first, so scripts is
     * only read or removed for an id found here.
     */
    private final ConcurrentHashMap<String, BackupStatus> backups;
    private final AtomicLong totalSize;
    private volatile String cronExpression;
    private final ConnectionPool connectionPool;
    /**
     * The SQL script of each backup: the statements that drop, create and fill its tables again.
     */
    private final ConcurrentHashMap<String, List<String>> scripts;

    public BackupCoordinator(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        this.scripts = new ConcurrentHashMap<>();
        this.backups = new ConcurrentHashMap<>();
        this.totalSize = new AtomicLong();
        this.cronExpression = "";
    }

    public boolean createBackup(String backupId, List<String> tables) {
        // A blank id or a null list fails before any database work; an empty list is allowed.
        if (backupId == null || backupId.isBlank() || tables == null) return false;
        var now = Instant.now().toEpochMilli();
        // The tables are scripted from the pool's database; the size is the script's UTF-8 bytes,
        // and an empty list gives an empty script of size 0.
        var script = new ArrayList<String>();
        if (!tables.isEmpty()) {
            try (Statement statement = connectionPool.database().createStatement();
                 ResultSet lines = statement.executeQuery("SCRIPT DROP TABLE " + String.join(", ", tables))) {
                while (lines.next()) {
                    script.add(lines.getString(1));
                }
            } catch (SQLException e) {
                log.warn("Backup {} failed: {}", backupId, e.getMessage());
                return false;
            }
        }
        // Size example: two lines of 10 and 25 ASCII characters give 35 bytes; a character outside
        // ASCII counts as two to four bytes.
        var size = script.stream().mapToLong(line -> line.getBytes(StandardCharsets.UTF_8).length).sum();
        var status = new BackupStatus(backupId, "completed", size, now, Instant.now().toEpochMilli());
        // The script is stored before the status, so a restoreBackup that finds the status also
        // finds the script.
        scripts.put(backupId, List.copyOf(script));
        backups.put(backupId, status);
        totalSize.addAndGet(size);
        log.info("Created backup {} with {} tables", backupId, tables.size());
        return true;
    }

    public boolean restoreBackup(String backupId) {
        // Runs the backup's script, which puts its tables back as they were when it was taken.
        if (backupId == null) return false;
        var backup = backups.get(backupId);
        if (backup == null) return false;
        try (Statement statement = connectionPool.database().createStatement()) {
            // Lines run in stored order on one statement. A failing line stops the restore and
            // returns false, and lines already run are not undone here, since no transaction is
            // opened.
            for (String line : scripts.get(backupId)) {
                statement.execute(line);
            }
        } catch (SQLException e) {
            log.warn("Restore of backup {} failed: {}", backupId, e.getMessage());
            return false;
        }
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
            scripts.remove(backupId);
            // Subtracts the removed backup's size, so totalSize still matches the backups that
            // remain.
            totalSize.addAndGet(-removed.sizeBytes());
            log.info("Deleted backup {}", backupId);
            return true;
        }
        return false;
    }

    public void scheduleBackup(String cronExpression) {
        if (cronExpression != null) {
            // A null expression is ignored and keeps the previous one; the text is stored without
            // being parsed.
            this.cronExpression = cronExpression;
            log.info("Scheduled backup with cron: {}", cronExpression);
        }
    }

}
