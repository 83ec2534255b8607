/*
 * Fronts a CreatorStore for creator projects and their assets and milestones: each method builds
 * or looks up a record, hands it to the store and logs the outcome. Updates aimed at a missing
 * project id do nothing and report nothing, and lookups return whatever the store returns.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Optional;

public class CreatorManager {

    private static final Logger log = LoggerFactory.getLogger(CreatorManager.class);
    private final CreatorStore store;

    public CreatorManager(CreatorStore store) {
        this.store = store;
    }

    /**
     * The id is not passed in; it is read from the newly built project after it has been handed to
     * the store.
     */
    public CreatorProject createProject(String name, String description, String ownerId) {
        CreatorProject project = new CreatorProject(name, description, ownerId);
        store.put(project);
        log.info("Created creator project: {} ({})", name, project.projectId());
        return project;
    }

    public Optional<CreatorProject> getProject(String projectId) {
        return store.get(projectId);
    }

    /**
     * Changes are made on the object the store returns, with no put back afterwards, and nothing
     * is logged when the id is not found.
     */
    public void updateProject(String projectId, String name, String description) {
        store.get(projectId).ifPresent(p -> {
            p.setName(name);
            p.setDescription(description);
            log.info("Updated creator project: {} ({})", name, projectId);
        });
    }

    public void deleteProject(String projectId) {
        CreatorProject removed = store.remove(projectId);
        if (removed != null) {
            log.info("Deleted creator project: {} ({})", removed.name(), projectId);
        }
    }

    public void setWorkflow(String projectId, CreatorWorkflow workflow) {
        store.get(projectId).ifPresent(p -> {
            p.setWorkflow(workflow);
            log.info("Set workflow for project {} to {}", projectId, workflow);
        });
    }

    /**
     * No check is made here that the project exists before the asset is built and added.
     */
    public CreatorAsset addAsset(String projectId, String type, String label, String uri, String tag) {
        CreatorAsset asset = new CreatorAsset(projectId, type, label, uri, tag);
        store.addAsset(projectId, asset);
        log.info("Added asset {} to project {}", asset.assetId(), projectId);
        return asset;
    }

    public List<CreatorAsset> getAssets(String projectId) {
        return store.getAssets(projectId);
    }

    public ProjectMilestone addMilestone(String projectId, String title, String description) {
        ProjectMilestone milestone = new ProjectMilestone(projectId, title, description);
        store.addMilestone(projectId, milestone);
        log.info("Added milestone {} to project {}", milestone.milestoneId(), projectId);
        return milestone;
    }

    public List<ProjectMilestone> getMilestones(String projectId) {
        return store.getMilestones(projectId);
    }

    /**
     * Only the first milestone with a matching id is used; with no match the call does nothing.
     */
    public void completeMilestone(String projectId, String milestoneId) {
        store.getMilestones(projectId).stream()
            .filter(m -> m.milestoneId().equals(milestoneId))
            .findFirst()
            .ifPresent(m -> {
                // A new milestone is built rather than the found one changed: it keeps id,
                // project, title, description and creation time and passes true as the boolean,
                // then replaces the old one in the store under the same id.
                ProjectMilestone updated = new ProjectMilestone(
                    m.milestoneId(), m.projectId(), m.title(),
                    m.description(), true, m.created()
                );
                store.updateMilestone(projectId, milestoneId, updated);
                log.info("Completed milestone {} in project {}", milestoneId, projectId);
            });
    }

    public List<CreatorProject> listProjects() {
        return store.list();
    }

    public List<CreatorProject> searchProjects(String query) {
        return store.search(query);
    }
}
