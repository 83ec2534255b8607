/*
 * Answers ordering and completeness questions about asset dependencies by walking a
 * DependencyGraph. resolveLoadOrder refuses cyclic input; otherwise it lists the transitive
 * dependencies in post-order with the root last, so each asset comes after what it needs.
 * resolveDependencyChain and findMissingDependencies collect the transitive closure in discovery
 * order. isSatisfied checks that each transitive dependency is present in the graph.
 */
package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class DependencyResolver {

    private static final Logger log = LoggerFactory.getLogger(DependencyResolver.class);

    private final DependencyGraph graph;

    public DependencyResolver(DependencyGraph graph) {
        this.graph = graph;
    }

    public DependencyGraph graph() {
        return graph;
    }

    public Optional<List<String>> resolveLoadOrder(String rootId, Set<String> dependencies) {
        // Cycles are refused before sorting: the caller gets empty, and the cycle path shows up
        // only in the log.
        if (graph.hasCyclicDependency(rootId, dependencies)) {
            Optional<List<String>> cycle = graph.findCycle(rootId, dependencies);
            log.warn("Circular dependency detected for {}: {}", rootId, cycle.orElse(List.of()));
            return Optional.empty();
        }

        List<String> order = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        // Dependencies in post-order, followed by the root
        List<String> sorted = topologicalSort(rootId, new HashSet<>(dependencies), visited);
        // Removed from the walk's output so the root appears once, at the end; for root A with
        // deps {B}, where B depends on C, the result is [C, B, A].
        sorted.remove(rootId);
        order.addAll(sorted);
        order.add(rootId);

        return Optional.of(order);
    }

    public List<String> resolveDependencyChain(String assetId) {
        // LinkedHashSet keeps first-discovery order and drops repeats; the list starts with
        // assetId itself, so A -> B -> C gives [A, B, C].
        LinkedHashSet<String> result = new LinkedHashSet<>();
        collectDependencies(assetId, result, new HashSet<>());
        return new ArrayList<>(result);
    }

    public List<String> findMissingDependencies(String assetId, Set<String> availableAssets) {
        List<String> needed = resolveDependencyChain(assetId);
        // Root itself isn't a missing dependency
        needed.remove(assetId);
        List<String> missing = new ArrayList<>();
        for (String dep : needed) {
            if (!availableAssets.contains(dep)) {
                missing.add(dep);
            }
        }
        return missing;
    }

    public boolean hasCircularDependency(String assetId, Set<String> dependencies) {
        return graph.hasCyclicDependency(assetId, dependencies);
    }

    public Optional<List<String>> findCycle(String assetId, Set<String> deps) {
        return graph.findCycle(assetId, deps);
    }

    public boolean isSatisfied(String assetId) {
        Set<String> deps = graph.getDependencies(assetId);
        for (String dep : deps) {
            if (!graph.has(dep)) return false;
            // Recursion descends through each dependency with no visited set, so a shared
            // dependency is checked again each time it is reached.
            if (!isSatisfied(dep)) return false;
        }
        return true;
    }

    private List<String> topologicalSort(String root, Set<String> deps, Set<String> visited) {
        List<String> order = new ArrayList<>();
        for (String dep : deps) {
            // visited is shared across the whole walk, so a dependency reached by two paths is
            // emitted once, where it is first finished.
            if (!visited.contains(dep)) {
                visited.add(dep);
                Set<String> subDeps = graph.getDependencies(dep);
                if (!subDeps.isEmpty()) {
                    order.addAll(topologicalSort(dep, subDeps, visited));
                }
                // Post-order: dependency before dependent
                order.add(dep);
            }
        }
        return order;
    }

    private void collectDependencies(String assetId, Set<String> result, Set<String> visited) {
        // add returns false for an id already seen, which ends that branch and stops cycles from
        // recursing forever.
        if (!visited.add(assetId)) return;
        result.add(assetId);
        Set<String> deps = graph.getDependencies(assetId);
        for (String dep : deps) {
            collectDependencies(dep, result, visited);
        }
    }
}
