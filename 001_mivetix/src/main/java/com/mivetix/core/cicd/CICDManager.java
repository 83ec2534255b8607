/*
 * Runs builds end to end and tracks their records and deployments. triggerBuild stores a
 * "triggered" BuildRecord, runs the BuildRunner and then the PipelineExecutor, packages the
 * artifact on success, and replaces the record with a "success" or "failed" one, reporting each
 * outcome to CICDDiagnostics. Only builds whose record reads "success" can be promoted through the
 * EnvironmentPromoter. Each successful promotion or rollback appends the environment's current
 * deployment to a per-environment history. Every status change puts a new BuildRecord under the
 * same build id.
 */
package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CICDManager {

    private static final Logger log = LoggerFactory.getLogger(CICDManager.class);

    private final PipelineExecutor pipelineExecutor;
    private final BuildRunner buildRunner;
    private final ArtifactSigner artifactSigner;
    private final EnvironmentPromoter environmentPromoter;
    private final CICDDiagnostics diagnostics;

    /**
     * Maps build id to its latest record, whose status is "triggered", "success", "failed" or
     * "cancelled".
     */
    private final ConcurrentHashMap<String, BuildRecord> builds = new ConcurrentHashMap<>();
    /**
     * Maps environment to its deployments, in the order of this manager's promotions and
     * rollbacks.
     */
    private final ConcurrentHashMap<String, List<DeploymentRecord>> deploymentHistory = new ConcurrentHashMap<>();

    public CICDManager(PipelineExecutor pipelineExecutor,
                      BuildRunner buildRunner,
                      ArtifactSigner artifactSigner,
                      EnvironmentPromoter environmentPromoter,
                      CICDDiagnostics diagnostics) {
        this.pipelineExecutor = pipelineExecutor;
        this.buildRunner = buildRunner;
        this.artifactSigner = artifactSigner;
        this.environmentPromoter = environmentPromoter;
        this.diagnostics = diagnostics;
    }

    public BuildRecord triggerBuild(String branch, String commitHash) {
        diagnostics.recordBuildTriggered();
        String buildId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        var record = new BuildRecord(buildId, branch, commitHash, "triggered", now, null);
        // The record is stored before the build runs, so getBuildStatus during the call sees
        // "triggered"; the whole build runs on the caller's thread.
        builds.put(buildId, record);

        log.info("Triggered build {} on branch {}", buildId, branch);

        // Execute build
        boolean buildOk = buildRunner.runBuild(buildId, "https://repo/" + branch);
        // A failed build skips both the pipeline and packaging.
        if (!buildOk) {
            diagnostics.recordBuildFailure(branch);
            record = new BuildRecord(buildId, branch, commitHash, "failed", now, System.currentTimeMillis());
            builds.put(buildId, record);
            return record;
        }

        // Execute pipeline
        StageResult stageResult = pipelineExecutor.execute(buildId, branch);
        if (stageResult.success()) {
            // Packaging runs only after the pipeline succeeds.
            buildRunner.packageArtifact(buildId);
            diagnostics.recordBuildSuccess(branch);
            // completedAt is set here, so a build triggered at 1000 and completed at 1250 shows a
            // duration of 250 in getBuildStatus.
            record = new BuildRecord(buildId, branch, commitHash, "success", now, System.currentTimeMillis());
            builds.put(buildId, record);
            return record;
        } else {
            diagnostics.recordBuildFailure(branch);
            record = new BuildRecord(buildId, branch, commitHash, "failed", now, System.currentTimeMillis());
            builds.put(buildId, record);
            return record;
        }
    }

    public BuildStatus getBuildStatus(String buildId) {
        BuildRecord record = builds.get(buildId);
        if (record == null) {
            // An unknown id gets a placeholder status with "not_found" instead of null.
            return new BuildStatus(buildId, "not_found", "unknown", null, "Build not found", 0L);
        }

        String currentStage = pipelineExecutor.getCurrentStage(buildId);
        String failedStage = pipelineExecutor.getFailedStage(buildId);
        // The duration stays 0 while completedAt is null.
        long duration = record.completedAt() != null
                ? record.completedAt() - record.triggeredAt()
                : 0L;

        return new BuildStatus(buildId, record.status(), currentStage, failedStage, null, duration);
    }

    public boolean cancelBuild(String buildId) {
        BuildRecord record = builds.get(buildId);
        // Only finished builds are refused, so a cancelled build can be cancelled again and this
        // returns true. Because triggerBuild stores its final record unconditionally, a cancel
        // made while a build is running is overwritten when the build ends.
        if (record == null || "success".equals(record.status()) || "failed".equals(record.status())) {
            return false;
        }
        BuildRecord cancelled = new BuildRecord(
                buildId, record.branch(), record.commitHash(),
                "cancelled", record.triggeredAt(), System.currentTimeMillis()
        );
        builds.put(buildId, cancelled);
        log.info("Cancelled build {}", buildId);
        return true;
    }

    public boolean promoteArtifact(String buildId, String environment) {
        BuildRecord record = builds.get(buildId);
        // Triggered, failed and cancelled builds are all rejected.
        if (record == null || !"success".equals(record.status())) {
            return false;
        }

        if (!environmentPromoter.validateEnvironment(environment)) {
            return false;
        }

        PromotionResult result = environmentPromoter.promote(buildId, environment);
        if (result.success()) {
            diagnostics.recordPromotion(environment);
            // The deployment is read after promote, so the history records whatever the promoter
            // then reports as current for the environment.
            DeploymentRecord dep = environmentPromoter.getCurrentDeployment(environment);
            deploymentHistory.computeIfAbsent(environment, k -> new CopyOnWriteArrayList<>()).add(dep);
            return true;
        }
        return false;
    }

    public boolean rollbackDeployment(String environment) {
        boolean result = environmentPromoter.rollback(environment);
        if (result) {
            DeploymentRecord dep = environmentPromoter.getCurrentDeployment(environment);
            // A rollback appends as well, so the history is a log of changes in order, not a stack
            // that rollbacks pop.
            deploymentHistory.computeIfAbsent(environment, k -> new CopyOnWriteArrayList<>()).add(dep);
            log.info("Rolled back deployment in {}", environment);
        }
        return result;
    }

    public List<String> getPipelineLog(String buildId) {
        return buildRunner.getBuildLog(buildId);
    }

    public List<DeploymentRecord> getDeploymentHistory(String environment) {
        // Returns the stored copy-on-write list itself, so callers see later entries; an unknown
        // environment gives an immutable empty list.
        return deploymentHistory.getOrDefault(environment, List.of());
    }

    /** The signer for the artifacts of this manager's builds. */
    public ArtifactSigner getArtifactSigner() {
        return artifactSigner;
    }
}
