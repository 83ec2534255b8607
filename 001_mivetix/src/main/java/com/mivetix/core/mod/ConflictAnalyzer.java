/*
 * Keeps an immutable list of recorded conflicts for each mod id; addConflict appends to it,
 * resolveConflict filters it, and the read methods return the stored lists or counts. A conflict
 * is stored only under modId, so resolving a against b leaves b's own list untouched.
 */
package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConflictAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(ConflictAnalyzer.class);

    private final ConcurrentMap<String, List<Conflict>> conflicts = new ConcurrentHashMap<>();

    public List<Conflict> analyze(String modId) {
        return conflicts.getOrDefault(modId, List.of());
    }

    public Map<String, List<Conflict>> analyzeAll() {
        return Map.copyOf(conflicts);
    }

    public List<Conflict> getConflicts(String modId) {
        return conflicts.getOrDefault(modId, List.of());
    }

    public void resolveConflict(String modId, String conflictingModId, String resolution) {
        conflicts.compute(modId, (k, v) -> {
            // For an unknown mod this stores an empty list, so the mod then appears in analyzeAll
            // with no conflicts.
            if (v == null) return List.of();
            // Removes every conflict with conflictingModId, not just the first one.
            var filtered = v.stream().filter(c -> !c.conflictingModId().equals(conflictingModId)).toList();
            return filtered.isEmpty() ? List.of() : List.copyOf(filtered);
        });
        // Logged even when no conflict matched.
        log.info("Resolved conflict between {} and {}: {}", modId, conflictingModId, resolution);
    }

    public boolean hasConflicts(String modId) {
        return !conflicts.getOrDefault(modId, List.of()).isEmpty();
    }

    /**
     * Counts conflicts across all mods; the same pair added twice counts twice, because
     * addConflict does not check for duplicates.
     */
    public int conflictCount() {
        return conflicts.values().stream().mapToInt(List::size).sum();
    }

    public void addConflict(String modId, String conflictingModId, String description, String type) {
        var conflict = new Conflict(modId, conflictingModId, description, type);
        conflicts.compute(modId, (k, v) -> {
            var list = v == null ? new ArrayList<Conflict>() : new ArrayList<>(v);
            list.add(conflict);
            return List.copyOf(list);
        });
    }
}
