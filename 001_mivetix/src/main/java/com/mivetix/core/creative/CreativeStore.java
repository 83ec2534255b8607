package com.mivetix.core.creative;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps projects by id, in memory. get returns null for an unknown id.
 */
public class CreativeStore {

    private final Map<String, CreativeProject> projects = new ConcurrentHashMap<>();

    public void add(CreativeProject project) {
        projects.put(project.id(), project);
    }

    public CreativeProject get(String projectId) {
        return projects.get(projectId);
    }

    public void remove(String projectId) {
        projects.remove(projectId);
    }
}
