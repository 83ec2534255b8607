package com.mivetix.core.migrationtools;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orchestrates the complete migration lifecycle including analysis, transformation,
 * verification, rollback capabilities, status reporting, and diagnostics.
 */
public class MigrationManager {
    private static final Logger log = LoggerFactory.getLogger(MigrationManager.class);

    private final MigrationEngine engine;
    private final CompatibilityAnalyzer compatibilityAnalyzer;
    private final DataTransformer dataTransformer;
    private final VerificationEngine verificationEngine;
    private final MigrationDiagnostics diagnostics;
    /**
     * This map is separate from the engine's own job map. A rollback here does not change what
     * engine.getStatus reports.
     */
    private final Map<String, MigrationJob> jobs;

    /**
     * Builds fresh collaborators, so two managers created this way share no state.
     */
    public MigrationManager() {
        this.engine = new MigrationEngine();
        this.compatibilityAnalyzer = new CompatibilityAnalyzer();
        this.dataTransformer = new DataTransformer();
        this.verificationEngine = new VerificationEngine();
        this.diagnostics = new MigrationDiagnostics();
        this.jobs = new ConcurrentHashMap<>();
    }

    /**
     * Collaborators are stored as given without null checks, so a null one fails only on first
     * use.
     */
    public MigrationManager(MigrationEngine engine,
                           CompatibilityAnalyzer compatibilityAnalyzer,
                           DataTransformer dataTransformer,
                           VerificationEngine verificationEngine,
                           MigrationDiagnostics diagnostics) {
        this.engine = engine;
        this.compatibilityAnalyzer = compatibilityAnalyzer;
        this.dataTransformer = dataTransformer;
        this.verificationEngine = verificationEngine;
        this.diagnostics = diagnostics;
        this.jobs = new ConcurrentHashMap<>();
    }

    /**
     * Starts a new migration with full tracking.
     * Records diagnostics, delegates execution to the engine, and tracks the job.
     */
    public MigrationJob startMigration(String sourcePath, String targetPath, List<String> assetTypes) {
        // The start is counted before execute, so it stays counted even if the engine throws.
        diagnostics.recordMigrationStarted();
        MigrationJob job = engine.execute(sourcePath, targetPath, assetTypes);
        diagnostics.recordMigrationCompleted("completed".equals(job.status()));
        // Stored under the engine's id so that rollback and report lookups use the same key the
        // caller got back.
        jobs.put(job.jobId(), job);
        log.info("Migration started: {} -> {}", sourcePath, targetPath);
        return job;
    }

    /**
     * Analyzes the source path for compatibility before migration.
     */
    public CompatibilityReport analyzeSource(String sourcePath) {
        // The versions passed are fixed, so sourcePath is the only caller input.
        return compatibilityAnalyzer.analyze(sourcePath, "1.0", "2.0");
    }

    /**
     * Gets the current status of a migration job.
     */
    public MigrationStatus getMigrationStatus(String jobId) {
        // Reads the engine's map, so a rollback made through this manager is not reflected.
        return engine.getStatus(jobId);
    }

    /**
     * Rolls back a migration by job ID.
     * Records the rollback in diagnostics and logs the action.
     */
    public boolean rollbackMigration(String jobId) {
        // An unknown id only logs and returns false, and no rollback is counted.
        MigrationJob job = jobs.get(jobId);
        if (job == null) {
            log.warn("Migration job not found for rollback: {}", jobId);
            return false;
        }
        diagnostics.recordRollback();
        // Records are replaced, not mutated. A repeated rollback of the same job overwrites it
        // with a new timestamp and counts another rollback.
        MigrationJob rolledBack = new MigrationJob(
                jobId, job.sourcePath(), job.targetPath(), job.assetTypes(),
                "rolled-back", Instant.now()
        );
        jobs.put(jobId, rolledBack);
        log.info("Migration rolled back: {}", jobId);
        return true;
    }

    /**
     * Generates and returns a migration report for a job.
     */
    public MigrationReport getMigrationReport(String jobId) {
        MigrationJob job = jobs.get(jobId);
        if (job == null) {
            return null;
        }
        // Unknown ids give null. Each source file is checked against its copy in the target by
        // checksum; a rolled-back job never counts as a success.
        Path source = Path.of(job.sourcePath());
        Path target = Path.of(job.targetPath());
        int migrated = 0;
        int failed = 0;
        long bytes = 0L;
        for (Path file : MigrationEngine.assetFiles(source, job.assetTypes())) {
            String expected = verificationEngine.verifyIntegrity(source.resolve(file).toString()).checksum();
            if (verificationEngine.verifyChecksum(target.resolve(file).toString(), expected).passed()) {
                migrated++;
                bytes += target.resolve(file).toFile().length();
            } else {
                failed++;
            }
        }
        return new MigrationReport(
                jobId, job.sourcePath(), job.targetPath(),
                migrated, failed, bytes, failed == 0 && "completed".equals(job.status()), Instant.now()
        );
    }

    public MigrationEngine getEngine() {
        return engine;
    }

    public CompatibilityAnalyzer getCompatibilityAnalyzer() {
        return compatibilityAnalyzer;
    }

    public DataTransformer getDataTransformer() {
        return dataTransformer;
    }

    public VerificationEngine getVerificationEngine() {
        return verificationEngine;
    }

    public MigrationDiagnostics getDiagnostics() {
        return diagnostics;
    }
}
