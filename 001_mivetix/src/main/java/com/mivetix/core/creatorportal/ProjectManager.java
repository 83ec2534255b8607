/*
 * Keeps creator projects in memory keyed by random UUID ids and supports create, read, replace,
 * delete, per-creator listing and text search over that one map. CreatorProject values are
 * replaced whole rather than edited, and every query scans all stored projects.
 */
package com.mivetix.core.creatorportal;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ProjectManager {

    private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);

    private final Map<String, CreatorProject> projects = new ConcurrentHashMap<>();

    public CreatorProject create(String creatorId, String name, String type) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // New projects start in "draft" with both timestamps set to the same current time.
        CreatorProject project = new CreatorProject(id, creatorId, name, type, "draft", now, now);
        projects.put(id, project);
        log.info("Project created: {} by {}", id, creatorId);
        return project;
    }

    public CreatorProject get(String projectId) {
        return projects.get(projectId);
    }

    /**
     * Returns null without storing when the id is unknown. The stored id comes from projectId
     * rather than project.id(), the other fields including createdAt are copied from the argument,
     * and the final timestamp is reset to now.
     */
    public CreatorProject update(String projectId, CreatorProject project) {
        if (projects.containsKey(projectId)) {
            CreatorProject updated = new CreatorProject(
                    projectId,
                    project.creatorId(),
                    project.name(),
                    project.type(),
                    project.status(),
                    project.createdAt(),
                    System.currentTimeMillis()
            );
            projects.put(projectId, updated);
            log.info("Project updated: {}", projectId);
            return updated;
        }
        return null;
    }

    public boolean delete(String projectId) {
        CreatorProject removed = projects.remove(projectId);
        if (removed != null) {
            log.info("Project deleted: {}", projectId);
            return true;
        }
        return false;
    }

    public List<CreatorProject> listByCreator(String creatorId) {
        return projects.values().stream()
                .filter(p -> p.creatorId().equals(creatorId))
                .collect(Collectors.toList());
    }

    public List<CreatorProject> search(String query) {
        // Matches case-insensitively as a substring of name or type, so "beat" finds a project
        // named "Summer Beats". Lowercasing uses the default locale, and a null query throws
        // before any scan.
        String q = query.toLowerCase();
        return projects.values().stream()
                .filter(p -> p.name().toLowerCase().contains(q)
                        || p.type().toLowerCase().contains(q))
                .collect(Collectors.toList());
    }

    /**
     * Counts all projects across every creator.
     */
    public int count() {
        return projects.size();
    }
}
