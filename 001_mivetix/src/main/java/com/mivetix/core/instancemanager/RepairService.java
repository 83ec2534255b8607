/*
 * Records repair actions on an instance as successful outcomes without touching any files, keeping
 * a per-instance history. repair, rebuildConfig and restoreDefaults each check the id, log, and
 * append an outcome tagged repair, rebuild-config or restore-defaults to the same list, so the
 * history shows all three in call order. validate returns fixed health values and records nothing.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RepairService {
    private static final Logger log = LoggerFactory.getLogger(RepairService.class);

    private final ConcurrentHashMap<String, CopyOnWriteArrayList<RepairOutcome>> repairHistory = new ConcurrentHashMap<>();

    public RepairOutcome repair(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            // A null or blank id gives a failed outcome that is not added to the history.
            return new RepairOutcome(false, "repair", "Invalid instance ID");
        }
        log.info("Repairing instance: {}", instanceId);
        var outcome = new RepairOutcome(true, "repair", "Instance repaired successfully");
        repairHistory.computeIfAbsent(instanceId, k -> new CopyOnWriteArrayList<>()).add(outcome);
        return outcome;
    }

    public InstanceHealth validate(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            // An invalid id gets false with -1, -1 and 0.
            return new InstanceHealth(false, -1, -1, 0);
        }
        // Any non-blank id gets true, 0, 0 and 1073741824, which is 1024 * 1024 * 1024.
        return new InstanceHealth(true, 0, 0, 1024L * 1024 * 1024);
    }

    public boolean rebuildConfig(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) return false;
        log.info("Rebuilding config for: {}", instanceId);
        // computeIfAbsent creates the instance's list atomically on first use, shared with repair
        // and restoreDefaults.
        repairHistory.computeIfAbsent(instanceId, k -> new CopyOnWriteArrayList<>())
                .add(new RepairOutcome(true, "rebuild-config", "Configuration rebuilt"));
        return true;
    }

    public boolean restoreDefaults(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) return false;
        log.info("Restoring defaults for: {}", instanceId);
        repairHistory.computeIfAbsent(instanceId, k -> new CopyOnWriteArrayList<>())
                .add(new RepairOutcome(true, "restore-defaults", "Defaults restored"));
        return true;
    }

    public List<RepairOutcome> getRepairHistory(String instanceId) {
        if (instanceId == null) return List.of();
        var history = repairHistory.get(instanceId);
        // Unknown ids give an empty list, and the returned copy does not change with later
        // repairs.
        return history != null ? List.copyOf(history) : List.of();
    }
}
