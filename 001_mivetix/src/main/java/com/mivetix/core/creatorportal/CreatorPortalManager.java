/*
 * Routes portal requests to the project, release, asset and analytics managers it is given, adding
 * existence checks and diagnostics around them. Creating a release or asset first confirms the
 * project through ProjectManager.get, and uploadAsset also derives the content type from the file
 * name before storing. Read methods pass straight through to the owning manager without checks.
 */
package com.mivetix.core.creatorportal;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

/**
 * Facade over the portal subsystems. It counts created projects, published releases and uploads in
 * diagnostics, and records an error before each IllegalArgumentException for a missing project.
 */
public class CreatorPortalManager {

    private static final Logger log = LoggerFactory.getLogger(CreatorPortalManager.class);

    private final ProjectManager projectManager;
    private final ReleaseManager releaseManager;
    private final AssetManager assetManager;
    private final CreatorAnalytics analytics;
    private final CreatorDiagnostics diagnostics;

    /**
     * All collaborators come from the caller, so several facades can share one set of stores and
     * diagnostics.
     */
    public CreatorPortalManager(ProjectManager projectManager, ReleaseManager releaseManager,
                                AssetManager assetManager, CreatorAnalytics analytics,
                                CreatorDiagnostics diagnostics) {
        this.projectManager = projectManager;
        this.releaseManager = releaseManager;
        this.assetManager = assetManager;
        this.analytics = analytics;
        this.diagnostics = diagnostics;
    }

    public ProjectManager getProjectManager() {
        return projectManager;
    }

    public ReleaseManager getReleaseManager() {
        return releaseManager;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public CreatorAnalytics getAnalytics() {
        return analytics;
    }

    public CreatorDiagnostics getDiagnostics() {
        return diagnostics;
    }

    /**
     * No validation of the creator or name happens here; the project counter rises only after
     * ProjectManager.create returns.
     */
    public CreatorProject createProject(String creatorId, String name, String type) {
        CreatorProject project = projectManager.create(creatorId, name, type);
        diagnostics.recordProjectCreated();
        log.info("Creator portal: project created {}", project.id());
        return project;
    }

    public CreatorProject getProject(String projectId) {
        // Null means no such project; nothing is logged or counted.
        return projectManager.get(projectId);
    }

    public List<CreatorProject> listProjects(String creatorId) {
        return projectManager.listByCreator(creatorId);
    }

    public ReleaseRecord createRelease(String projectId, String version, String changelog) {
        // Existence is checked first, so an unknown project leaves no release behind and is
        // counted as an error.
        if (projectManager.get(projectId) == null) {
            diagnostics.recordError("createRelease", "Project not found: " + projectId);
            throw new IllegalArgumentException("Project not found: " + projectId);
        }
        ReleaseRecord release = releaseManager.createRelease(projectId, version, changelog);
        log.info("Creator portal: release created {} for project {}", release.id(), projectId);
        return release;
    }

    public AssetRecord uploadAsset(String projectId, String fileName, long sizeBytes) {
        if (projectManager.get(projectId) == null) {
            diagnostics.recordError("uploadAsset", "Project not found: " + projectId);
            throw new IllegalArgumentException("Project not found: " + projectId);
        }
        // Chooses by case-sensitive suffix: "cover.png" gives image/png, "shot.jpeg" gives
        // image/jpeg, and "COVER.PNG" or "notes.txt" fall through to application/octet-stream.
        // fileName must be non-null, or endsWith throws after the project check has passed.
        String contentType = fileName.endsWith(".png") ? "image/png"
                : fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ? "image/jpeg"
                : fileName.endsWith(".zip") ? "application/zip"
                : "application/octet-stream";
        AssetRecord asset = assetManager.uploadAsset(projectId, fileName, contentType, sizeBytes);
        // The upload counter moves only after the asset is stored, so a failed project lookup
        // above never counts as an upload.
        diagnostics.recordAssetUploaded();
        log.info("Creator portal: asset uploaded {} for project {}", asset.id(), projectId);
        return asset;
    }

    public ProjectAnalytics getAnalytics(String projectId) {
        return analytics.getProjectAnalytics(projectId);
    }

    public RevenueSummary getRevenue(String creatorId) {
        // Hands the creator's current project list to the analytics component along with the
        // creator id.
        return analytics.getRevenue(creatorId, projectManager.listByCreator(creatorId));
    }

    public boolean publishRelease(String releaseId) {
        // ReleaseManager.publish returns false only for an unknown id, so publishing the same
        // release again counts in diagnostics again.
        boolean published = releaseManager.publish(releaseId);
        if (published) {
            diagnostics.recordReleasePublished();
            log.info("Creator portal: release published {}", releaseId);
        }
        return published;
    }
}
