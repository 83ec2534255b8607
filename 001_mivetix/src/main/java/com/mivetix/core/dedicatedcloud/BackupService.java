/*
 * Keeps tenant backup snapshots in a concurrent in-memory map keyed by a random UUID, replacing an
 * entry whenever its state changes. createBackup registers a snapshot with size zero and status
 * "created", restoreBackup rewrites only its status to "restored", and deleteBackup removes it,
 * while getBackup and listBackups read the same map.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);
    /**
     * Maps snapshot id to its latest record; entries are replaced rather than changed in place, so
     * a caller holding an older record keeps its old status.
     */
    private final Map<String, DCSnapshot> snapshots = new ConcurrentHashMap<>();

    public DCSnapshot createBackup(String tenantId) {
        String id = UUID.randomUUID().toString();
        DCSnapshot snapshot = new DCSnapshot(id, tenantId, Instant.now(), 0, "created");
        snapshots.put(id, snapshot);
        log.info("Backup created for tenant {}: {}", tenantId, id);
        return snapshot;
    }

    public DCSnapshot getBackup(String snapshotId) {
        return snapshots.get(snapshotId);
    }

    public List<DCSnapshot> listBackups(String tenantId) {
        // Scans every snapshot; the returned list is unmodifiable and in no set order.
        return snapshots.values().stream()
                .filter(s -> s.tenantId().equals(tenantId))
                .toList();
    }

    public boolean restoreBackup(String snapshotId) {
        DCSnapshot snapshot = snapshots.get(snapshotId);
        if (snapshot == null) {
            // An unknown id writes nothing, so no entry is created for it.
            return false;
        }
        snapshots.put(snapshotId, new DCSnapshot(
                snapshot.snapshotId(), snapshot.tenantId(), snapshot.createdAt(),
                snapshot.sizeBytes(), "restored"));
        log.info("Backup restored: {}", snapshotId);
        return true;
    }

    public boolean deleteBackup(String snapshotId) {
        DCSnapshot removed = snapshots.remove(snapshotId);
        if (removed != null) {
            log.info("Backup deleted: {}", snapshotId);
            return true;
        }
        return false;
    }

    /**
     * Produces a fresh id and logs it with the cron text; no snapshot entry is stored.
     */
    public String scheduleBackup(String tenantId, String cronExpression) {
        String id = UUID.randomUUID().toString();
        log.info("Backup scheduled for tenant {}: {} ({})", tenantId, id, cronExpression);
        return id;
    }
}
