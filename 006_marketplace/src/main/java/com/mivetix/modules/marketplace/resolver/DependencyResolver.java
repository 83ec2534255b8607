package com.mivetix.modules.marketplace.resolver;

import com.mivetix.common.util.Version;
import com.mivetix.modules.marketplace.model.Package;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Resolves package dependency trees --- finds the full set of transitive
 * dependencies, detects conflicts, and determines installation order.
 *
 * <p>Uses a breadth-first traversal with conflict tracking. If two packages
 * require incompatible versions of the same dependency a
 * {@link ConflictInfo} is reported rather than silently resolved.
 */
public final class DependencyResolver {

    private final VersionResolver versionResolver;

    public DependencyResolver(VersionResolver versionResolver) {
        this.versionResolver = Objects.requireNonNull(versionResolver, "versionResolver");
    }

    /**
     * Resolves the complete dependency tree for the requested packages.
     *
     * @param requested packages the user wants to install/update
     * @param available all packages currently available in the repository
     * @return a resolution result containing the ordered install list and any issues
     */
    public ResolutionResult resolve(
            List<Package> requested,
            List<Package> available) {

        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(available, "available");

        // With duplicate ids in the list, the later entry replaces the earlier one.
        Map<String, Package> availableMap = new HashMap<>();
        for (Package pkg : available) {
            availableMap.put(pkg.id(), pkg);
        }

        Set<String> toResolve = new HashSet<>();
        Map<String, Version> aggregatedRequirements = new HashMap<>();
        List<ConflictInfo> conflicts = new ArrayList<>();
        List<String> missingDeps = new ArrayList<>();
        Map<String, Package> resolved = new HashMap<>();

        Deque<String> queue = new ArrayDeque<>();
        for (Package r : requested) {
            String id = r.id();
            queue.add(id);
            toResolve.add(id);
        }

        // Track which parent required each dependency (for conflict reporting)
        Map<String, String> parent = new HashMap<>();
        for (Package r : requested) {
            parent.put(r.id(), null);
        }

        Set<String> visited = new HashSet<>();

        while (!queue.isEmpty()) {
            String currentId = queue.poll();
            // Each id is expanded once even though it may be queued many times, which also stops
            // dependency cycles from looping forever.
            if (!visited.add(currentId)) continue;

            // A repository entry takes precedence over a requested entry with the same id.
            Package pkg = availableMap.get(currentId);
            if (pkg == null) {
                // Try requested packages too
                pkg = findInList(currentId, requested);
            }

            if (pkg == null) {
                if (!resolved.containsKey(currentId)) {
                    missingDeps.add(currentId);
                }
                continue;
            }

            if (!resolved.containsKey(currentId)) {
                resolved.put(currentId, pkg);
            }

            // Aggregate version requirement
            aggregateRequirement(currentId, pkg.version(), aggregatedRequirements,
                    conflicts, parent);

            // Process dependencies
            for (Map.Entry<String, Version> depEntry : pkg.dependencies().entrySet()) {
                String depId = depEntry.getKey();
                Version minVer = depEntry.getValue();

                // Only the first package to reach a dependency in breadth-first order is recorded
                // as its parent.
                if (!visited.contains(depId) && !resolved.containsKey(depId)) {
                    parent.putIfAbsent(depId, currentId);
                }

                queue.add(depId);
                toResolve.add(depId);

                // Merged like any other requirement: raised within the same major, and reported
                // as a conflict across majors
                aggregateRequirement(depId, minVer, aggregatedRequirements, conflicts, parent);
            }
        }

        // Add available packages for any required dependency not yet resolved, and report a
        // package older than the minimum required of it as a conflict
        for (String depId : aggregatedRequirements.keySet()) {
            if (!resolved.containsKey(depId)) {
                Package dep = availableMap.get(depId);
                if (dep != null) {
                    resolved.put(depId, dep);
                }
            }
            Package dep = resolved.get(depId);
            Version required = aggregatedRequirements.get(depId);
            if (dep != null && dep.version().compareTo(required) < 0) {
                conflicts.add(new ConflictInfo(parent.getOrDefault(depId, ""), depId, depId, required, dep.version()));
            }
        }

        // Keep only missing dependencies that are neither resolved nor available
        Set<String> actuallyMissing = new HashSet<>();
        for (String missingId : missingDeps) {
            if (!resolved.containsKey(missingId)
                    && !availableMap.containsKey(missingId)) {
                actuallyMissing.add(missingId);
            }
        }

        // Topological sort for install order
        List<Package> installOrder = topologicalSort(new ArrayList<>(resolved.values()), availableMap);

        // Drop missing dependencies from the resolved set
        resolved.keySet().removeAll(actuallyMissing);

        // Re-run sort only with actual resolved keys
        installOrder = new ArrayList<>(resolved.values());
        Map<String, Package> orderMap = new HashMap<>();
        for (Package p : installOrder) {
            orderMap.put(p.id(), p);
        }
        installOrder = topologicalSort(installOrder, orderMap);

        return new ResolutionResult(
                Collections.unmodifiableList(installOrder),
                Collections.unmodifiableList(new ArrayList<>(actuallyMissing)),
                Collections.unmodifiableList(conflicts)
        );
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private void aggregateRequirement(
            String depId,
            Version minVersion,
            Map<String, Version> aggregated,
            List<ConflictInfo> conflicts,
            Map<String, String> parentMap) {

        // The first version seen for an id is stored as is. A later version either raises it
        // within the same major or is reported as a conflict, which leaves the stored value
        // unchanged.
        Version existing = aggregated.get(depId);
        if (existing == null) {
            aggregated.put(depId, minVersion);
            return;
        }

        if (existing.equals(minVersion)) return;

        // Check for incompatibility: if version jumps exceed major boundary
        Version higher = existing.compareTo(minVersion) >= 0 ? existing : minVersion;
        Version lower = existing.compareTo(minVersion) < 0 ? existing : minVersion;

        boolean conflict = false;
        // Only a major difference counts as incompatible: 1.2.0 and 1.9.0 merge to 1.9.0, while
        // 1.9.0 and 2.0.0 add a ConflictInfo and keep 1.9.0.
        if (higher.major() != lower.major()) {
            conflict = true;
        }

        if (conflict) {
            // A requested root is mapped to null in the parent map, so getOrDefault returns null
            // for it. The empty string is used only for ids with no parent entry at all.
            String parentId = parentMap.getOrDefault(depId, "");
            // Both the second package and the dependency slot hold depId. The stored requirement
            // goes first and the incoming version second, and each further mismatch adds another
            // entry.
            conflicts.add(new ConflictInfo(
                    parentId,
                    depId,
                    depId,
                    existing,
                    minVersion
            ));
        } else {
            // Use the highest version to satisfy both requirements
            aggregated.put(depId, higher);
        }
    }

    private List<Package> topologicalSort(
            List<Package> packages,
            Map<String, Package> availableMap) {

        // Build graph and in-degree
        Map<String, List<String>> graph = new HashMap<>();
        Map<String, Integer> inDegree = new HashMap<>();

        for (Package pkg : packages) {
            String id = pkg.id();
            graph.putIfAbsent(id, new ArrayList<>());
            inDegree.putIfAbsent(id, 0);
        }

        for (Package pkg : packages) {
            String id = pkg.id();
            for (String depId : pkg.dependencies().keySet()) {
                if (graph.containsKey(depId)) {
                    graph.computeIfAbsent(depId, k -> new ArrayList<>()).add(id);
                    inDegree.merge(id, 1, Integer::sum);
                }
            }
        }

        Deque<String> queue = new ArrayDeque<>();
        for (var entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<Package> sorted = new ArrayList<>();
        Map<String, Integer> remainingInDegree = new HashMap<>(inDegree);
        // Work on copies so the computed in-degrees stay untouched
        Deque<String> workingQueue = new ArrayDeque<>(queue);

        while (!workingQueue.isEmpty()) {
            String current = workingQueue.poll();
            // Ids absent from the lookup map still release their dependents but are not emitted.
            Package pkg = availableMap.get(current);
            if (pkg != null) {
                sorted.add(pkg);
            }
            for (String neighbor : graph.getOrDefault(current, Collections.emptyList())) {
                int newDegree = remainingInDegree.merge(neighbor, -1, Integer::sum);
                if (newDegree == 0) {
                    workingQueue.add(neighbor);
                }
            }
        }

        // If sort didn't include all packages, fall back to simple depth-based ordering
        if (sorted.size() != packages.size()) {
            List<Package> fallback = new ArrayList<>(packages);
            // The key is the length of the chain formed by following the last available dependency
            // of each package. For A→B→C that is 3, 2, 1, so C sorts first. The seen set ends the
            // walk on a cycle, and ties keep input order because List.sort is stable.
            fallback.sort(Comparator.comparingInt(p -> {
                int maxDepth = 0;
                String current = p.id();
                Set<String> seen = new HashSet<>();
                while (current != null && seen.add(current)) {
                    Package dep = availableMap.get(current);
                    if (dep == null) break;
                    maxDepth++;
                    // Follow the last dependency that is itself available
                    String deepest = null;
                    for (String d : dep.dependencies().keySet()) {
                        if (availableMap.containsKey(d)) {
                            deepest = d;
                        }
                    }
                    current = deepest;
                }
                return maxDepth;
            }));
            return fallback;
        }

        return sorted;
    }

    /**
     * Checks if the given package conflicts with an installed package.
     *
     * @return compatibility or conflict status
     */
    public CompatibilityResult checkInstalled(
            Package pkg,
            List<Package> installed) {

        Objects.requireNonNull(pkg, "pkg");
        Objects.requireNonNull(installed, "installed");

        // Only the first installed entry with the same id is compared.
        Package existing = findInList(pkg.id(), installed);
        if (existing == null) {
            return CompatibilityResult.COMPATIBLE;
        }

        // A newer candidate means the installed copy needs updating. An older one is reported as
        // incompatible.
        int comparison = pkg.version().compareTo(existing.version());
        if (comparison > 0) {
            return CompatibilityResult.NEEDS_UPDATE;
        }
        if (comparison < 0) {
            return CompatibilityResult.INCOMPATIBLE_VERSION;
        }

        // Same version --- check dependency conflicts
        for (Package other : installed) {
            if (other.id().equals(pkg.id())) continue;
            for (String depId : pkg.dependencies().keySet()) {
                if (depId.equals(other.id())) {
                    Version required = pkg.dependencies().get(depId);
                    if (required.compareTo(other.version()) > 0) {
                        return CompatibilityResult.CONFLICT;
                    }
                }
            }
            for (String depId : other.dependencies().keySet()) {
                if (depId.equals(pkg.id())) {
                    Version required = other.dependencies().get(depId);
                    if (required.compareTo(pkg.version()) > 0) {
                        return CompatibilityResult.CONFLICT;
                    }
                }
            }
        }

        return CompatibilityResult.COMPATIBLE;
    }

    private Package findInList(String id, List<Package> packages) {
        for (Package pkg : packages) {
            if (pkg.id().equals(id)) {
                return pkg;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Data types
    // ------------------------------------------------------------------

    public enum CompatibilityResult {
        COMPATIBLE,
        NEEDS_UPDATE,
        INCOMPATIBLE_VERSION,
        CONFLICT
    }

    public record ConflictInfo(
            String packageId1,
            String packageId2,
            String dependencyId,
            Version requiredByFirst,
            Version requiredBySecond
    ) {}

    public record ResolutionResult(
            List<Package> installOrder,
            List<String> missingDeps,
            List<ConflictInfo> conflicts
    ) {
        /**
         * The install order is not considered. Success means nothing is missing and no version
         * conflicts were found.
         */
        public boolean isSuccessful() {
            return missingDeps.isEmpty() && conflicts.isEmpty();
        }
    }
}
