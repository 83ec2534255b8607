package com.mivetix.core.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The known assets and the assets each one depends on.
 */
public class DependencyGraph {

    private final Map<String, Set<String>> edges = new ConcurrentHashMap<>();

    /** Adds the asset, replacing the dependencies it had. */
    public void add(String assetId, Set<String> dependencies) {
        edges.put(assetId, Set.copyOf(dependencies));
    }

    public boolean has(String assetId) {
        return edges.containsKey(assetId);
    }

    public Set<String> getDependencies(String assetId) {
        return edges.getOrDefault(assetId, Set.of());
    }

    /** Whether giving rootId these dependencies would let rootId reach itself. */
    public boolean hasCyclicDependency(String rootId, Set<String> dependencies) {
        return findCycle(rootId, dependencies).isPresent();
    }

    /** The path from rootId back to itself, e.g. [a, b, a], if the dependencies make one. */
    public Optional<List<String>> findCycle(String rootId, Set<String> dependencies) {
        for (String dep : dependencies) {
            List<String> path = new ArrayList<>(List.of(rootId));
            if (reaches(dep, rootId, path, new HashSet<>())) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }

    private boolean reaches(String from, String target, List<String> path, Set<String> visited) {
        path.add(from);
        if (from.equals(target)) return true;
        if (visited.add(from)) {
            for (String next : getDependencies(from)) {
                if (reaches(next, target, path, visited)) return true;
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}
