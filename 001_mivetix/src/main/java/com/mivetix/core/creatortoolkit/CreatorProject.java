/*
 * Holds a toolkit project whose id and owner are fixed at construction while the other fields are
 * replaced through setters; the volatile fields make each new value visible to other threads,
 * though each field is updated on its own.
 */
package com.mivetix.core.creatortoolkit;

import java.util.UUID;

/**
 * A toolkit project under a random id. Name, description and workflow change in place.
 */
public class CreatorProject {

    private final String projectId = UUID.randomUUID().toString();
    private final String ownerId;
    private volatile String name;
    private volatile String description;
    /**
     * Null until setWorkflow is called, since the constructor leaves it unset.
     */
    private volatile CreatorWorkflow workflow;

    public CreatorProject(String name, String description, String ownerId) {
        this.name = name;
        this.description = description;
        this.ownerId = ownerId;
    }

    public String projectId() { return projectId; }
    public String ownerId() { return ownerId; }
    public String name() { return name; }
    public String description() { return description; }
    public CreatorWorkflow workflow() { return workflow; }

    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setWorkflow(CreatorWorkflow workflow) { this.workflow = workflow; }
}
