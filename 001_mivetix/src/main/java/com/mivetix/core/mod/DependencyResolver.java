/*
 * Records direct dependencies between mods and checks them against what the ModRegistry holds at
 * the moment of the call. addDependency writes a forward map and its mirror of dependents together
 * and ignores repeated pairs; nothing removes entries. resolve stores its latest result per mod,
 * while the unsatisfied-dependency queries recompute from the registry each time.
 */
package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the dependencies between mods; a dependency is satisfied when its mod is installed in the
 * ModRegistry.
 */
public class DependencyResolver {
    private static final Logger log = LoggerFactory.getLogger(DependencyResolver.class);

    private final ModRegistry registry;

    private final ConcurrentMap<String, List<String>> dependencies = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<String>> dependents = new ConcurrentHashMap<>();
    /**
     * Holds the last ResolutionResult per mod id; resolving a mod again replaces its entry, so
     * resolutionCount counts mods, not calls.
     */
    private final ConcurrentMap<String, ResolutionResult> resolutions = new ConcurrentHashMap<>();

    public DependencyResolver(ModRegistry registry) {
        this.registry = registry;
    }

    public void addDependency(String modId, String dependencyId) {
        dependencies.compute(modId, (k, v) -> {
            var list = v == null ? new ArrayList<String>() : new ArrayList<>(v);
            if (!list.contains(dependencyId)) {
                list.add(dependencyId);
            }
            return List.copyOf(list);
        });

        dependents.compute(dependencyId, (k, v) -> {
            var list = v == null ? new ArrayList<String>() : new ArrayList<>(v);
            if (!list.contains(modId)) {
                list.add(modId);
            }
            return List.copyOf(list);
        });
    }

    public ResolutionResult resolve(String modId) {
        List<String> deps = dependencies.getOrDefault(modId, List.of());
        var resolved = new ArrayList<String>();
        // Only direct dependencies are checked: a dependency's own dependencies are not followed,
        // and enabled state plays no part.
        for (String dep : deps) {
            // A dependency counts as resolved if its mod is installed.
            if (registry.get(dep) != null) {
                resolved.add(dep);
            }
        }
        // Example: dependencies [b, c] with only b registered give resolved [b] and allResolved
        // false, since 1 differs from 2; a mod with no dependencies resolves as true.
        boolean allResolved = resolved.size() == deps.size();
        var result = new ResolutionResult(modId, allResolved, List.copyOf(resolved));
        resolutions.put(modId, result);
        log.info("Resolved dependencies for {}: {}", modId, allResolved);
        return result;
    }

    public List<String> getDependencies(String modId) {
        return dependencies.getOrDefault(modId, List.of());
    }

    public List<String> getDependents(String modId) {
        return dependents.getOrDefault(modId, List.of());
    }

    public boolean hasUnsatisfiedDependencies(String modId) {
        List<String> deps = dependencies.getOrDefault(modId, List.of());
        // True when any listed dependency is missing from the registry, which is the negation of
        // resolve's allResolved for the same registry state, but no result is stored.
        return deps.stream().anyMatch(d -> registry.get(d) == null);
    }

    public List<String> unsatisfiedDependencies(String modId) {
        List<String> deps = dependencies.getOrDefault(modId, List.of());
        return deps.stream()
                .filter(d -> registry.get(d) == null)
                .toList();
    }

    public int resolutionCount() {
        return resolutions.size();
    }
}
