package com.mivetix.core.creatortoolkit;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds toolkit projects with their assets and milestones in memory, keyed by project id.
 */
public class CreatorStore {

    private final Map<String, CreatorProject> projects = new ConcurrentHashMap<>();
    private final Map<String, List<CreatorAsset>> assets = new ConcurrentHashMap<>();
    private final Map<String, List<ProjectMilestone>> milestones = new ConcurrentHashMap<>();

    public void put(CreatorProject project) {
        projects.put(project.projectId(), project);
    }

    public Optional<CreatorProject> get(String projectId) {
        return Optional.ofNullable(projects.get(projectId));
    }

    /**
     * Drops the project with its assets and milestones; null when the id is unknown.
     */
    public CreatorProject remove(String projectId) {
        assets.remove(projectId);
        milestones.remove(projectId);
        return projects.remove(projectId);
    }

    public void addAsset(String projectId, CreatorAsset asset) {
        assets.computeIfAbsent(projectId, k -> new CopyOnWriteArrayList<>()).add(asset);
    }

    public List<CreatorAsset> getAssets(String projectId) {
        return List.copyOf(assets.getOrDefault(projectId, List.of()));
    }

    public void addMilestone(String projectId, ProjectMilestone milestone) {
        milestones.computeIfAbsent(projectId, k -> new CopyOnWriteArrayList<>()).add(milestone);
    }

    public List<ProjectMilestone> getMilestones(String projectId) {
        return List.copyOf(milestones.getOrDefault(projectId, List.of()));
    }

    /**
     * Puts the milestone in the place of the one with the given id, keeping list order.
     */
    public void updateMilestone(String projectId, String milestoneId, ProjectMilestone updated) {
        List<ProjectMilestone> list = milestones.get(projectId);
        if (list != null) {
            list.replaceAll(m -> m.milestoneId().equals(milestoneId) ? updated : m);
        }
    }

    public List<CreatorProject> list() {
        return List.copyOf(projects.values());
    }

    /**
     * Case-insensitive substring match on name or description.
     */
    public List<CreatorProject> search(String query) {
        String lower = query.toLowerCase(Locale.ROOT);
        return projects.values().stream()
                .filter(p -> p.name().toLowerCase(Locale.ROOT).contains(lower)
                        || p.description().toLowerCase(Locale.ROOT).contains(lower))
                .toList();
    }
}
