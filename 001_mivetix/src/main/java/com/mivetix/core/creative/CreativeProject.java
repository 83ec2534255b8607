package com.mivetix.core.creative;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A mutable creative project with a random id. It starts SOLO, with no assets or milestones.
 */
public class CreativeProject {

    private final String id = UUID.randomUUID().toString();
    private final String ownerId;
    private final List<AssetReference> assets = new CopyOnWriteArrayList<>();
    private final List<Milestone> milestones = new CopyOnWriteArrayList<>();
    private volatile String name;
    private volatile String description;
    private volatile CollaborationState collaboration = CollaborationState.SOLO;

    public CreativeProject(String name, String description, String ownerId) {
        this.name = name;
        this.description = description;
        this.ownerId = ownerId;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addAsset(AssetReference asset) {
        assets.add(asset);
    }

    public void addMilestone(Milestone milestone) {
        milestones.add(milestone);
    }

    /**
     * Replaces the milestone with a completed copy that keeps its creation time. An unknown id is
     * ignored.
     */
    public void completeMilestone(String milestoneId) {
        milestones.replaceAll(m -> m.milestoneId().equals(milestoneId)
                ? new Milestone(m.milestoneId(), m.title(), m.description(), true, m.created()) : m);
    }

    public void setCollaboration(CollaborationState collaboration) {
        this.collaboration = collaboration;
    }
}
