/*
 * Creates, stores and updates construction projects held in a map keyed by a generated id. Project
 * is a record, so each change through updateStatus or addBlueprint builds a new record from the
 * stored one inside computeIfPresent and swaps it in atomically for that id. Readers already
 * holding an older Project keep seeing its old values.
 */
package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages construction projects and their blueprints.
 */
public class ProjectManager {
    private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);

    private final Map<String, Project> projects = new ConcurrentHashMap<>();

    public Project createProject(String name, String author, String minecraftVersion,
                                 int width, int height, int depth) {
        // A random UUID string is the id, so two projects with the same name and author are still
        // stored separately.
        String projectId = UUID.randomUUID().toString();
        // New projects start in PLANNING with a null updatedAt, which stays null until the first
        // status change, and an empty immutable blueprint list.
        Project project = new Project(
                projectId, name, author, minecraftVersion, width, height, depth,
                ProjectStatus.PLANNING, Instant.now(), null, List.of()
        );
        projects.put(projectId, project);
        log.info("Project created: {} ({})", name, projectId);
        return project;
    }

    public Project getProject(String projectId) {
        return projects.get(projectId);
    }

    public Collection<Project> getAllProjects() {
        return projects.values();
    }

    public void updateStatus(String projectId, ProjectStatus status) {
        // Records are immutable, so every change builds a new Project and replaces the stored one
        // under the same id.
        // An unknown project id is ignored without any error or log entry.
        // Create updated record (immutable pattern)
        Project changed = projects.computeIfPresent(projectId, (id, existing) -> new Project(
                existing.projectId(), existing.name(), existing.author(),
                existing.minecraftVersion(), existing.width(), existing.height(),
                existing.depth(), status, existing.createdAt(),
                Instant.now(), existing.blueprintIds()
        ));
        // computeIfPresent returns null when the id was absent, and that is how the unknown id is
        // detected here.
        if (changed == null) return;
        log.info("Project {} status updated to {}", changed.name(), status);
    }

    public void addBlueprint(String projectId, String blueprintId) {
        projects.computeIfPresent(projectId, (id, existing) -> {
            // The stored list is copied before appending, because the list from createProject is
            // List.of() and cannot be modified. Duplicates are not checked, so an id added twice
            // appears twice.
            List<String> updated = new ArrayList<>(existing.blueprintIds());
            updated.add(blueprintId);
            // Unlike updateStatus, this keeps the previous updatedAt; an unknown project id is
            // ignored.
            return new Project(
                    existing.projectId(), existing.name(), existing.author(),
                    existing.minecraftVersion(), existing.width(), existing.height(),
                    existing.depth(), existing.status(), existing.createdAt(),
                    existing.updatedAt(), updated
            );
        });
    }

    public void deleteProject(String projectId) {
        projects.remove(projectId);
        log.debug("Project deleted: {}", projectId);
    }

    public int count() {
        return projects.size();
    }

    public record Project(
            String projectId,
            String name,
            String author,
            String minecraftVersion,
            int width,
            int height,
            int depth,
            ProjectStatus status,
            Instant createdAt,
            Instant updatedAt,
            List<String> blueprintIds
    ) {}
}
