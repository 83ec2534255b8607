/*
 * Tracks, for each asset, its dependencies and the licences they bring, builds SBOMRecord
 * snapshots from them, and checks those licences against a blocklist. addDependency fills the two
 * maps, and generateSBOM and checkLicenseCompatibility only read them. The blocklist starts with
 * two entries and can only grow.
 */
package com.mivetix.core.copyright;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SBOMGenerator {

    private static final Logger log = LoggerFactory.getLogger(SBOMGenerator.class);

    /**
     * Dependencies per asset in insertion order; a dependency added twice is listed twice.
     */
    private final Map<String, List<String>> assetDependencies = new ConcurrentHashMap<>();
    /**
     * Licences per asset, kept free of duplicates by addDependency.
     */
    private final Map<String, List<String>> assetLicenses = new ConcurrentHashMap<>();
    private final List<String> blockedLicenses = new CopyOnWriteArrayList<>();

    public SBOMGenerator() {
        // Blocked names are matched by exact, case-sensitive string comparison in
        // checkLicenseCompatibility.
        blockedLicenses.add("GPL-3.0");
        blockedLicenses.add("AGPL-3.0");
    }

    public SBOMRecord generateSBOM(String assetId) {
        // An asset with no recorded dependencies gets empty lists.
        List<String> deps = List.copyOf(assetDependencies.getOrDefault(assetId, List.of()));
        // The copies make the record immutable and unaffected by later addDependency calls.
        List<String> licences = List.copyOf(assetLicenses.getOrDefault(assetId, List.of()));
        // The format label is fixed, and the timestamp is the generation time, not the time the
        // dependencies were added.
        SBOMRecord record = new SBOMRecord(assetId, "SPDX-2.3", deps, licences, System.currentTimeMillis());
        log.info("SBOM generated for asset: {}", assetId);
        return record;
    }

    public CompatibilityResult checkLicenseCompatibility(String assetId) {
        // An asset with no recorded licences reports as compatible.
        List<String> licences = assetLicenses.getOrDefault(assetId, List.of());
        // Each licence appears once per asset, so each blocked licence appears at most once here:
        // licences [MIT, GPL-3.0] give an incompatible result listing [GPL-3.0].
        ArrayList<String> incompatible = new ArrayList<>();
        for (String lic : licences) {
            if (blockedLicenses.contains(lic)) {
                incompatible.add(lic);
            }
        }
        if (incompatible.isEmpty()) {
            return new CompatibilityResult(true, List.of(), "All licenses are compatible");
        }
        return new CompatibilityResult(false, incompatible,
                "Incompatible licenses found: " + String.join(", ", incompatible));
    }

    /**
     * Records a dependency of the asset and the licence it comes under; each licence is listed once.
     */
    public void addDependency(String assetId, String dependency, String license) {
        // The dependency is recorded even when its licence is already known for the asset.
        assetDependencies.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>()).add(dependency);
        List<String> licences = assetLicenses.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>());
        // The check before the add is what keeps each licence listed once per asset.
        if (!licences.contains(license)) {
            licences.add(license);
        }
    }

    public List<String> getBlockedLicenses() {
        return List.copyOf(blockedLicenses);
    }

    public void addBlockedLicense(String licenseName) {
        // There is no duplicate check; a repeated name appears twice in getBlockedLicenses without
        // changing compatibility results.
        blockedLicenses.add(licenseName);
        log.info("Blocked license added: {}", licenseName);
    }
}
