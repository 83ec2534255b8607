/*
 * Accepts repair requests for a version id and appends one timestamped RepairAction per accepted
 * request to that id's history. Null or blank ids are rejected and leave no record.
 * getRepairHistory returns a copy of one id's actions in the order they were recorded.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VersionRepairService {
    private static final Logger log = LoggerFactory.getLogger(VersionRepairService.class);
    /**
     * Per-id lists. CopyOnWriteArrayList values allow appends while another thread copies the
     * history.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<RepairAction>> repairHistory = new ConcurrentHashMap<>();

    public boolean repair(String versionId) {
        if (versionId == null || versionId.isBlank()) return false;
        log.info("Repairing version: {}", versionId);
        // Recorded as "full-repair". The other methods record their own action names, so the
        // history shows which kind of repair ran.
        recordAction(versionId, "full-repair", true);
        return true;
    }

    public boolean reinstallAssets(String versionId) {
        if (versionId == null || versionId.isBlank()) return false;
        log.info("Reinstalling assets for: {}", versionId);
        recordAction(versionId, "reinstall-assets", true);
        return true;
    }

    public boolean reinstallLibraries(String versionId) {
        if (versionId == null || versionId.isBlank()) return false;
        log.info("Reinstalling libraries for: {}", versionId);
        recordAction(versionId, "reinstall-libraries", true);
        return true;
    }

    public boolean resetMetadata(String versionId) {
        if (versionId == null || versionId.isBlank()) return false;
        log.info("Resetting metadata for: {}", versionId);
        recordAction(versionId, "reset-metadata", true);
        return true;
    }

    public List<RepairAction> getRepairHistory(String versionId) {
        if (versionId == null) return List.of();
        CopyOnWriteArrayList<RepairAction> history = repairHistory.get(versionId);
        // An id with no recorded actions gives an empty list. A copy is returned, so later actions
        // do not appear in it.
        return history != null ? List.copyOf(history) : List.of();
    }

    private void recordAction(String versionId, String action, boolean success) {
        // computeIfAbsent creates one list per id even when two threads record that id's first
        // action together.
        repairHistory.computeIfAbsent(versionId, k -> new CopyOnWriteArrayList<>())
            .add(new RepairAction(versionId, action, success, System.currentTimeMillis()));
    }
}
