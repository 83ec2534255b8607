package com.mivetix.core.creatortoolkit;

import java.util.UUID;

/**
 * A project milestone; created is epoch milliseconds.
 */
public record ProjectMilestone(String milestoneId, String projectId, String title, String description,
                               boolean completed, long created) {

    /**
     * A new, open milestone under a random id.
     */
    public ProjectMilestone(String projectId, String title, String description) {
        this(UUID.randomUUID().toString(), projectId, title, description, false, System.currentTimeMillis());
    }
}
