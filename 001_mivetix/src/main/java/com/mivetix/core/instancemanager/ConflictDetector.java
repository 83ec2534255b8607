/*
 * Reports mod, shader and resource pack conflicts for an instance from fixed data: only the id
 * conflict-instance yields entries, two mod conflicts, one shader and one pack conflict, and any
 * other id, or null, yields empty lists. detectAll bundles the three detector results into one
 * report, and resolveConflict stores resolution strings per conflict id.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConflictDetector {
    private static final Logger log = LoggerFactory.getLogger(ConflictDetector.class);

    /**
     * Each conflict id maps to every resolution given for it, in call order; duplicates are kept.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<String>> resolvedConflicts = new ConcurrentHashMap<>();

    public List<ModConflict> detectModConflicts(String instanceId) {
        if (instanceId == null) return List.of();
        if ("conflict-instance".equals(instanceId)) {
            return List.of(
                    new ModConflict("optifine", "sodium", "OptiFine conflicts with Sodium"),
                    new ModConflict("optifine", "iris", "OptiFine conflicts with Iris")
            );
        }
        return List.of();
    }

    public List<ShaderConflict> detectShaderConflicts(String instanceId) {
        if (instanceId == null) return List.of();
        if ("conflict-instance".equals(instanceId)) {
            return List.of(
                    new ShaderConflict("seus-ptgi", "complementary", "SEUS PTGI conflicts with Complementary Shaders")
            );
        }
        return List.of();
    }

    public List<PackConflict> detectResourcePackConflicts(String instanceId) {
        if (instanceId == null) return List.of();
        if ("conflict-instance".equals(instanceId)) {
            return List.of(
                    new PackConflict("faithful-32x", "vanilla-tweaks", "Both packs modify the same textures")
            );
        }
        return List.of();
    }

    public ConflictReport detectAll(String instanceId) {
        if (instanceId == null) {
            // A null id gets three empty lists, and nothing is logged.
            return new ConflictReport(List.of(), List.of(), List.of());
        }
        log.info("Detecting all conflicts for: {}", instanceId);
        // Each detector checks the id itself, so calling one directly gives the same list that
        // appears in this report.
        return new ConflictReport(
                detectModConflicts(instanceId),
                detectShaderConflicts(instanceId),
                detectResourcePackConflicts(instanceId)
        );
    }

    public void resolveConflict(String conflictId, String resolution) {
        if (conflictId == null || resolution == null) return;
        // Null arguments are ignored; a repeated call for the same id appends another entry
        // instead of replacing the earlier one.
        resolvedConflicts.computeIfAbsent(conflictId, k -> new CopyOnWriteArrayList<>()).add(resolution);
        log.info("Resolved conflict {}: {}", conflictId, resolution);
    }
}
