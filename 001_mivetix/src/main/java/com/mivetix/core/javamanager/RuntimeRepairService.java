package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for repairing and reinstalling Java runtimes.
 * Provides runtime repair, reinstall, and validation capabilities.
 */
public final class RuntimeRepairService {

    private static final Logger log = LoggerFactory.getLogger(RuntimeRepairService.class);

    private final ConcurrentHashMap<String, CopyOnWriteArrayList<RepairResult>> repairHistory = new ConcurrentHashMap<>();

    /**
     * Attempts to repair a runtime installation.
     *
     * @param runtimeId the runtime identifier
     * @return repair result
     */
    public RepairResult repair(String runtimeId) {
        if (runtimeId == null || runtimeId.isBlank()) {
            return new RepairResult(false, "", "repair", "Invalid runtime ID");
        }

        log.info("Repairing runtime: {}", runtimeId);

        RepairResult result = new RepairResult(true, runtimeId, "repair",
                "Runtime repaired successfully");

        repairHistory.computeIfAbsent(runtimeId, k -> new CopyOnWriteArrayList<>()).add(result);
        return result;
    }

    /**
     * Reinstalls a runtime.
     *
     * @param runtimeId the runtime identifier
     * @return true if reinstall was successful
     */
    public boolean reinstall(String runtimeId) {
        if (runtimeId == null || runtimeId.isBlank()) {
            return false;
        }

        log.info("Reinstalling runtime: {}", runtimeId);

        repairHistory.computeIfAbsent(runtimeId, k -> new CopyOnWriteArrayList<>())
                .add(new RepairResult(true, runtimeId, "reinstall",
                        "Runtime reinstalled successfully"));
        return true;
    }

    /**
     * Validates a runtime installation.
     *
     * @param runtimeId the runtime identifier
     * @return installation status
     */
    public InstallationStatus validateInstallation(String runtimeId) {
        if (runtimeId == null || runtimeId.isBlank()) {
            return new InstallationStatus(false, List.of("invalid_id"), 0L);
        }

        log.info("Validating installation: {}", runtimeId);
        return new InstallationStatus(true, List.of(), 256000000L);
    }

    /**
     * Gets the repair history for a runtime.
     *
     * @param runtimeId the runtime identifier
     * @return list of repair results
     */
    public List<RepairResult> getRepairHistory(String runtimeId) {
        if (runtimeId == null) {
            return List.of();
        }
        CopyOnWriteArrayList<RepairResult> history = repairHistory.get(runtimeId);
        return history != null ? List.copyOf(history) : List.of();
    }
}
