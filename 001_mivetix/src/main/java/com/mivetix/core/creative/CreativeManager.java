/*
 * Keeps creative projects in a CreativeStore and changes them by id: createProject builds and
 * stores a new project, while the update, asset, milestone and collaboration methods look the
 * project up first and mutate that same object in place. When the lookup returns null, those
 * methods do nothing and log nothing, so callers get no signal that the id was unknown. Assets and
 * milestones get random UUID strings as ids, so repeated calls with the same arguments add
 * separate entries.
 */
package com.mivetix.core.creative;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.UUID;

public class CreativeManager {

    private static final Logger log = LoggerFactory.getLogger(CreativeManager.class);
    private final CreativeStore store;

    public CreativeManager(CreativeStore store) {
        this.store = store;
    }

    public CreativeProject createProject(String name, String description, String ownerId) {
        CreativeProject project = new CreativeProject(name, description, ownerId);
        store.add(project);
        log.info("Creative project created: {} by {}", name, ownerId);
        return project;
    }

    public void deleteProject(String projectId) {
        // Logs the deletion after calling remove without checking whether the store held the id.
        store.remove(projectId);
        log.info("Creative project deleted: {}", projectId);
    }

    /**
     * A null name or description means leave that field unchanged, so passing only a name keeps
     * the old description.
     */
    public void updateProject(String projectId, String name, String description) {
        CreativeProject p = store.get(projectId);
        if (p != null) {
            if (name != null) p.setName(name);
            if (description != null) p.setDescription(description);
            log.info("Creative project updated: {}", p.name());
        }
    }

    public void addAsset(String projectId, String type, String name, String url, String tags) {
        CreativeProject p = store.get(projectId);
        if (p != null) {
            p.addAsset(new AssetReference(UUID.randomUUID().toString(), type, name, url, tags));
            log.info("Asset added to {}: {}", p.name(), name);
        }
    }

    public void addMilestone(String projectId, String title, String description) {
        CreativeProject p = store.get(projectId);
        if (p != null) {
            // New milestones start not completed and stamped with the current instant.
            p.addMilestone(new Milestone(UUID.randomUUID().toString(), title, description, false, Instant.now()));
            log.info("Milestone added to {}: {}", p.name(), title);
        }
    }

    public void completeMilestone(String projectId, String milestoneId) {
        CreativeProject p = store.get(projectId);
        if (p != null) {
            p.completeMilestone(milestoneId);
            log.info("Milestone completed in {}: {}", p.name(), milestoneId);
        }
    }

    public void setCollaboration(String projectId, CollaborationState state) {
        CreativeProject p = store.get(projectId);
        if (p != null) {
            p.setCollaboration(state);
            log.info("Collaboration updated for {}", p.name());
        }
    }
}
