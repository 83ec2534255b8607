package com.mivetix.core.survival;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps projects by id and world notes by world id, in memory. get returns null for an unknown id.
 */
public class SurvivalStore {

    private final Map<String, SurvivalProject> projects = new ConcurrentHashMap<>();
    private final Map<String, List<WorldNote>> worldNotes = new ConcurrentHashMap<>();

    public void add(SurvivalProject project) {
        projects.put(project.projectId(), project);
    }

    public SurvivalProject get(String projectId) {
        return projects.get(projectId);
    }

    public void addWorldNote(WorldNote note) {
        worldNotes.computeIfAbsent(note.worldId(), k -> new CopyOnWriteArrayList<>()).add(note);
    }
}
