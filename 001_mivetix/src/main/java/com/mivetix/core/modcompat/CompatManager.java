/*
 * Collects detected mods in a CompatStore and turns them into compatibility reports, either by
 * scanning every pair of registered mods for a repeated mod id or from one conflict that a caller
 * reports. Both paths add their report to the same store, so analysed and manually reported
 * results sit together there. A mod is only considered by analyzeCompatibility if registerMod ran
 * for it first.
 */
package com.mivetix.core.modcompat;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Analyzes compatibility and reports conflicts. */
public class CompatManager {
    private static final Logger log = LoggerFactory.getLogger(CompatManager.class);
    private final CompatStore store;

    public CompatManager(CompatStore store) { this.store = store; }

    /** Registers a detected mod. */
    public void registerMod(String modId, String name, String version, String loader, String apiVersion) {
        // The record is built from the given fields as passed, with no checks, and handed straight
        // to the store.
        store.addMod(new ModInfo(modId, name, version, loader, apiVersion));
        log.info("Mod registered: {} v{} ({})", name, version, loader);
    }

    /** Analyzes compatibility and produces a report. */
    public CompatibilityReport analyzeCompatibility() {
        List<ModInfo> mods = store.getDetectedMods();
        List<ConflictInfo> conflicts = new ArrayList<>();
        // Becomes true as soon as any duplicate pair is found, because every conflict this scan
        // raises is CRITICAL.
        boolean critical = false;
        for (int i = 0; i < mods.size(); i++) {
            // Starting j at i + 1 visits each unordered pair once and never pairs a mod with
            // itself. For example, three mods all with id x give the pairs (0,1), (0,2) and (1,2),
            // so three conflicts are added.
            for (int j = i + 1; j < mods.size(); j++) {
                ModInfo a = mods.get(i), b = mods.get(j);
                if (a.modId().equals(b.modId())) {
                    conflicts.add(new ConflictInfo(ConflictCategory.LIFECYCLE, ConflictSeverity.CRITICAL, "Duplicate mod: " + a.modId(), a.name(), "Remove duplicate"));
                    critical = true;
                }
            }
        }
        // The three duplicates above would give the summary "Found 3 conflict(s)".
        String summary = conflicts.isEmpty() ? "All mods compatible" : "Found " + conflicts.size() + " conflict(s)";
        // List.copyOf stores unmodifiable copies of the mod and conflict lists, so mods registered
        // later do not change this report.
        CompatibilityReport report = new CompatibilityReport(UUID.randomUUID().toString(), List.copyOf(mods), List.copyOf(conflicts), critical, summary);
        store.addReport(report);
        log.info("Compatibility analysis complete: {}", summary);
        return report;
    }

    /** Reports a conflict manually. */
    public void reportConflict(ConflictCategory category, ConflictSeverity severity, String description, String affectedMod, String recommendation) {
        // A manual report carries exactly one conflict, uses the description as its summary, and
        // is critical only when the severity is CRITICAL.
        CompatibilityReport report = new CompatibilityReport(UUID.randomUUID().toString(), store.getDetectedMods(),
            List.of(new ConflictInfo(category, severity, description, affectedMod, recommendation)), severity == ConflictSeverity.CRITICAL, description);
        store.addReport(report);
        log.warn("Conflict reported: {} - {}", category, description);
    }
}
