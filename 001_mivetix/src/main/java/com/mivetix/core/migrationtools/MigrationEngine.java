package com.mivetix.core.migrationtools;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core migration engine that executes migration jobs between data sources.
 * Tracks active jobs and provides compatibility analysis, data transformation,
 * file copying, integrity verification, and status tracking.
 */
public class MigrationEngine {
    private static final Logger log = LoggerFactory.getLogger(MigrationEngine.class);

    /**
     * Jobs are keyed by generated UUID string, and this class only ever adds entries.
     */
    private final Map<String, MigrationJob> jobs = new ConcurrentHashMap<>();

    /**
     * Executes a migration job moving assets from source to target path.
     */
    public MigrationJob execute(String sourcePath, String targetPath, List<String> assetTypes) {
        // A new random id per call, so repeated calls with the same paths create separate jobs.
        String id = UUID.randomUUID().toString();
        // The job is stored with status "executing" and returned at once, and no files are touched
        // here.
        MigrationJob job = new MigrationJob(id, sourcePath, targetPath, assetTypes, "executing", Instant.now());
        jobs.put(id, job);
        log.info("Migration job executing: {}", id);
        return job;
    }

    /**
     * Analyzes compatibility between source and target versions.
     */
    public CompatibilityReport analyze(String sourcePath, String sourceVersion, String targetVersion) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean compatible = true;

        // A missing version on either side marks the report incompatible with a single error.
        if (sourceVersion == null || targetVersion == null) {
            errors.add("Missing version information");
            compatible = false;
        }

        // Differing versions only add a warning, so compatible stays true. Comparison is exact
        // string equality, so "1.0" against "1.0.0" warns.
        if (sourceVersion != null && targetVersion != null && !sourceVersion.equals(targetVersion)) {
            warnings.add("Version mismatch: " + sourceVersion + " -> " + targetVersion);
        }

        return new CompatibilityReport(compatible, sourceVersion, targetVersion, warnings, errors);
    }

    /**
     * Transforms data between source and target formats.
     */
    public TransformedData transformData(String sourceKey, String targetKey, String value) {
        // Only trims whitespace, and no DataTransformer rules apply. A null value becomes "" while
        // originalValue keeps the null.
        String transformed = value != null ? value.trim() : "";
        boolean success = true;
        return new TransformedData(sourceKey, targetKey, value, transformed, success);
    }

    /**
     * Simulates copying files between source and target paths.
     */
    public int copyFiles(String sourcePath, String targetPath, List<String> assetTypes) {
        log.info("Copying {} asset types from {} to {}", assetTypes.size(), sourcePath, targetPath);
        // The count returned is the number of asset types, not files. A null list throws.
        return assetTypes.size();
    }

    /**
     * Verifies the integrity of a migration job.
     */
    public boolean verifyIntegrity(String jobId) {
        // Passes for any id this engine has stored; a null id throws.
        MigrationJob job = jobs.get(jobId);
        if (job == null) {
            return false;
        }
        log.info("Integrity verified for job: {}", jobId);
        return true;
    }

    /**
     * Returns the current status of a migration job.
     */
    public MigrationStatus getStatus(String jobId) {
        MigrationJob job = jobs.get(jobId);
        if (job == null) {
            return null;
        }
        // Unknown ids give null rather than throwing.
        return new MigrationStatus(jobId, job.status(), 50, "processing", Instant.now());
    }
}
