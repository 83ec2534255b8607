package com.mivetix.modules.builder.collaboration;

import com.mivetix.modules.builder.engine.PlannerEngine;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps which players a build plan is shared with, by plan id.
 */
public final class BuildCollaborator {

    /** A plan and the players it is shared with, in the order they were added. */
    public record SharedBuild(PlannerEngine.BuildPlan plan, List<String> collaborators) {
    }

    private final Map<String, PlannerEngine.BuildPlan> plans = new LinkedHashMap<>();
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    /** Shares the plan with the named players; sharing again adds to the existing list. Blank names are skipped. */
    public SharedBuild share(PlannerEngine.BuildPlan plan, String... collaborators) {
        plans.put(plan.id(), plan);
        Set<String> set = members.computeIfAbsent(plan.id(), k -> new LinkedHashSet<>());
        for (String name : collaborators) {
            if (name != null && !name.isBlank()) set.add(name.trim());
        }
        return new SharedBuild(plan, List.copyOf(set));
    }

    public Optional<SharedBuild> getSharedBuild(String planId) {
        PlannerEngine.BuildPlan plan = plans.get(planId);
        return plan == null ? Optional.empty() : Optional.of(new SharedBuild(plan, List.copyOf(members.get(planId))));
    }

    /** The plans shared with this player. */
    public List<PlannerEngine.BuildPlan> getSharedWith(String collaborator) {
        return members.entrySet().stream()
                .filter(e -> e.getValue().contains(collaborator))
                .map(e -> plans.get(e.getKey()))
                .toList();
    }

    /** Returns false when the plan was not shared with that player. */
    public boolean unshare(String planId, String collaborator) {
        Set<String> set = members.get(planId);
        return set != null && set.remove(collaborator);
    }
}
