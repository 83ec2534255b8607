/*
 * Tracks survival projects for a world: inventory targets with required and current counts, play
 * sessions, and free-standing world notes, all kept in a SurvivalStore. Each change reads the
 * project, builds an updated one and passes it back to store.add under the same id. An unknown
 * project id is ignored, except in recordSession, which returns null.
 */
package com.mivetix.core.survival;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SurvivalManager {
    private static final Logger log = LoggerFactory.getLogger(SurvivalManager.class);
    private final SurvivalStore store;

    public SurvivalManager(SurvivalStore store) {
        this.store = store;
    }

    public SurvivalProject createProject(String name, String description, String worldId) {
        SurvivalProject project = new SurvivalProject(
            UUID.randomUUID().toString(), name, description, worldId,
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0.0, Instant.now());
        store.add(project);
        log.info("Survival project created: {}", name);
        return project;
    }

    public void addTarget(String projectId, String itemId, String itemName, int required) {
        SurvivalProject p = store.get(projectId);
        if (p != null) {
            // A new target starts with zero items collected.
            store.add(p.addTarget(new InventoryTarget(itemId, itemName, required, 0)));
            log.info("Target added to {}: {} x{}", p.name(), itemName, required);
        }
    }

    public void updateTargetProgress(String projectId, String itemId, int current) {
        SurvivalProject p = store.get(projectId);
        if (p != null) {
            // Works on a mutable copy of the targets, and every target with a matching item id
            // gets the new count; an unknown item id still stores the project again with its
            // progress recomputed.
            var targets = new ArrayList<>(p.targets());
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i).itemId().equals(itemId)) {
                    targets.set(i, targets.get(i).withCurrent(current));
                }
            }
            store.add(new SurvivalProject(p.projectId(), p.name(), p.description(), p.worldId(),
                List.copyOf(targets), p.notes(), p.sessions(), calculateProgress(targets), p.created()));
        }
    }

    public WorldNote addNote(String worldId, String title, String content, String category, double x, double y, double z) {
        var note = new WorldNote(UUID.randomUUID().toString(), worldId, title, content, category, x, y, z, Instant.now());
        store.addWorldNote(note);
        log.info("World note added: {} in {}", title, worldId);
        return note;
    }

    public SessionRecord recordSession(String projectId, long elapsedMinutes, int resourcesCollected, int objectivesCompleted) {
        SurvivalProject p = store.get(projectId);
        if (p == null) return null;
        // The start time is set back from now by the elapsed minutes; for example, 90 minutes
        // gives a start 5400 seconds before the end.
        var s = new SessionRecord(UUID.randomUUID().toString(),
            Instant.now().minusSeconds(elapsedMinutes * 60L), Instant.now(),
            elapsedMinutes, resourcesCollected, objectivesCompleted);
        store.add(p.addSession(s));
        log.info("Session recorded for {}: {} min", p.name(), elapsedMinutes);
        return s;
    }

    // Average completion ratio across all targets
    private double calculateProgress(List<InventoryTarget> targets) {
        // An empty target list gives 0.0 instead of dividing by zero. For example, a target at 5
        // of 10 (0.5) and one complete target (1.0) average to 0.75.
        if (targets.isEmpty()) return 0.0;
        return targets.stream()
            .mapToDouble(t -> t.isComplete() ? 1.0 : (double) t.current() / t.required())
            .sum() / targets.size();
    }
}
