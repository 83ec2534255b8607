package com.mivetix.core.survival;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * An immutable survival project. The lists are held as unmodifiable copies, and addTarget and
 * addSession return a new project, keeping the progress as it was.
 */
public record SurvivalProject(String projectId, String name, String description, String worldId,
                              List<InventoryTarget> targets, List<String> notes, List<SessionRecord> sessions,
                              double progress, Instant created) {

    public SurvivalProject {
        targets = List.copyOf(targets);
        notes = List.copyOf(notes);
        sessions = List.copyOf(sessions);
    }

    public SurvivalProject addTarget(InventoryTarget target) {
        var list = new ArrayList<>(targets);
        list.add(target);
        return new SurvivalProject(projectId, name, description, worldId, list, notes, sessions, progress, created);
    }

    public SurvivalProject addSession(SessionRecord session) {
        var list = new ArrayList<>(sessions);
        list.add(session);
        return new SurvivalProject(projectId, name, description, worldId, targets, notes, list, progress, created);
    }
}
