/*
 * Keeps project summaries in a concurrent map keyed by project id, seeded with two projects
 * stamped with the construction time. Listing copies the map into an unmodifiable list. A rename
 * replaces the stored record with a copy that carries the new name, while deletion and search work
 * directly on the shared map.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Project hub for the web dashboard.
 * View, rename, delete and search projects.
 */
public class ProjectHub {
    private static final Logger log = LoggerFactory.getLogger(ProjectHub.class);

    private final ConcurrentHashMap<String, ProjectSummary> projects = new ConcurrentHashMap<>();

    public ProjectHub() {
        projects.put("proj_1", new ProjectSummary("proj_1", "Castle Build", "building",
                System.currentTimeMillis(), "castle.png"));
        projects.put("proj_2", new ProjectSummary("proj_2", "Redstone Lab", "redstone",
                System.currentTimeMillis(), "lab.png"));
    }

    public List<ProjectSummary> getProjects(String userId) {
        // Every caller sees all projects in the map's iteration order, whatever userId is passed.
        return Collections.unmodifiableList(new ArrayList<>(projects.values()));
    }

    public ProjectSummary getProject(String projectId) {
        return projects.get(projectId);
    }

    public void renameProject(String projectId, String name) {
        if (projectId == null || name == null) return;
        // Id, type, update time and thumbnail are kept as they were; an unknown id stays absent,
        // though the log line still runs.
        projects.computeIfPresent(projectId, (k, p) ->
                new ProjectSummary(p.id(), name, p.type(), p.updatedAt(), p.thumbnailUrl()));
        log.info("Project renamed: {} -> {}", projectId, name);
    }

    public boolean deleteProject(String projectId) {
        if (projectId == null) return false;
        return projects.remove(projectId) != null;
    }

    public List<ProjectSummary> searchProjects(String query) {
        // A null or blank query returns an empty list; matching is a substring test with case
        // ignored, so "lab" finds "Redstone Lab".
        if (query == null || query.isBlank()) return List.of();
        return projects.values().stream()
                .filter(p -> p.name().toLowerCase().contains(query.toLowerCase()))
                .collect(Collectors.toList());
    }

    public int getProjectCount() {
        return projects.size();
    }
}
