package com.mivetix.core.migrationtools;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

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
        log.info("Migration job executing: {}", id);
        // The files are copied before the job is stored, so it is stored "completed" or "failed".
        String status;
        try {
            copyFiles(sourcePath, targetPath, assetTypes);
            status = "completed";
        } catch (UncheckedIOException e) {
            log.error(e, "Migration job {} failed", id);
            status = "failed";
        }
        MigrationJob job = new MigrationJob(id, sourcePath, targetPath, assetTypes, status, Instant.now());
        jobs.put(id, job);
        return job;
    }

    /**
     * Analyzes compatibility between source and target versions.
     */
    public CompatibilityReport analyze(String sourcePath, String sourceVersion, String targetVersion) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean compatible = true;

        if (sourcePath == null || !Files.isDirectory(Path.of(sourcePath))) {
            errors.add("Source folder not found: " + sourcePath);
            compatible = false;
        }

        // A missing version on either side marks the report incompatible with an error.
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
        return new TransformedData(sourceKey, targetKey, value, transformed, true);
    }

    /**
     * Copies the files of each asset type (a folder under the source) to the same place under the
     * target, replacing what is there, and returns how many files were copied.
     */
    public int copyFiles(String sourcePath, String targetPath, List<String> assetTypes) {
        log.info("Copying {} asset types from {} to {}", assetTypes.size(), sourcePath, targetPath);
        Path source = Path.of(sourcePath);
        Path target = Path.of(targetPath);
        List<Path> files = assetFiles(source, assetTypes);
        try {
            for (Path file : files) {
                Path copy = target.resolve(file);
                Files.createDirectories(copy.getParent());
                Files.copy(source.resolve(file), copy, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files.size();
    }

    /**
     * The files under root's folder of each asset type, relative to root. An asset type with no
     * folder has none.
     */
    static List<Path> assetFiles(Path root, List<String> assetTypes) {
        List<Path> files = new ArrayList<>();
        for (String assetType : assetTypes) {
            Path folder = root.resolve(assetType);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.filter(Files::isRegularFile).sorted().forEach(file -> files.add(root.relativize(file)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    /**
     * Verifies the integrity of a migration job.
     */
    public boolean verifyIntegrity(String jobId) {
        // Passes when every source file of the job is in the target with the same content; a null
        // id throws.
        MigrationJob job = jobs.get(jobId);
        if (job == null) {
            return false;
        }
        Path source = Path.of(job.sourcePath());
        Path target = Path.of(job.targetPath());
        for (Path file : assetFiles(source, job.assetTypes())) {
            try {
                if (!Files.isRegularFile(target.resolve(file))
                        || Files.mismatch(source.resolve(file), target.resolve(file)) != -1) {
                    log.warn("Integrity check failed for job {}: {}", jobId, file);
                    return false;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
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
        // Unknown ids give null rather than throwing. A job runs to its end in execute, so it is
        // either done or stopped.
        boolean completed = "completed".equals(job.status());
        return new MigrationStatus(jobId, job.status(), completed ? 100 : 0, completed ? "done" : "stopped",
                job.updatedAt());
    }
}
