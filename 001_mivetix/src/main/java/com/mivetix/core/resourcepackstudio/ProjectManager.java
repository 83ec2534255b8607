/*
 * Holds projects in memory keyed by a random UUID string, plus a parallel map of source-pack paths
 * per project. createProject fills both maps under the same id and deleteProject clears both, so
 * addSourcePack only works for ids created here and not yet deleted. Readers get copies of lists
 * rather than the stored ones.
 */
package com.mivetix.core.resourcepackstudio;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectManager {
    private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);
    private final Map<String, Project> projects = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sourcePacks = new ConcurrentHashMap<>();

    public Project createProject(String name, String mcVersion) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // The created and updated times start equal.
        Project project = new Project(id, name, mcVersion, now, now);
        projects.put(id, project);
        // The pack list exists from creation, which is what lets addSourcePack accept this id.
        sourcePacks.put(id, new ArrayList<>());
        log.info("Project created: {} ({})", name, id);
        return project;
    }

    public Project getProject(String projectId) {
        return projects.get(projectId);
    }

    public void updateProject(String projectId, Project project) {
        // Updates never add a project: unknown ids are ignored. The given record is stored as is,
        // whatever id it carries.
        if (projects.containsKey(projectId)) {
            projects.put(projectId, project);
            log.info("Project updated: {}", projectId);
        }
    }

    public boolean deleteProject(String projectId) {
        Project removed = projects.remove(projectId);
        // Removes the id from both maps, but the return value reflects only the project map.
        sourcePacks.remove(projectId);
        if (removed != null) {
            log.info("Project deleted: {}", projectId);
        }
        return removed != null;
    }

    public List<Project> listProjects() {
        // Returns an immutable snapshot in no fixed order.
        return List.copyOf(projects.values());
    }

    public void addSourcePack(String projectId, String packPath) {
        List<String> packs = sourcePacks.get(projectId);
        // Unknown or deleted ids are dropped silently, and duplicate paths are kept.
        if (packs != null) {
            packs.add(packPath);
            log.info("Source pack added to {}: {}", projectId, packPath);
        }
    }

    public List<String> getSourcePacks(String projectId) {
        List<String> packs = sourcePacks.get(projectId);
        return packs != null ? List.copyOf(packs) : List.of();
    }

    public int projectCount() {
        return projects.size();
    }

    public record Project(String id, String name, String mcVersion, long createdAt, long updatedAt) {}
}
