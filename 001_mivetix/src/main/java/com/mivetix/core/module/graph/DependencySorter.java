/*
 * Orders modules by a depth-first walk that adds each module only after all of its dependencies.
 * sort indexes the containers by id and starts a walk from each in input order. visit carries two
 * pieces of state: a set of finished ids shared by the whole sort, and the chain of ids on the
 * current walk, which finds cycles. A dependency id with no container, or a cycle, ends the sort
 * with ModuleDependencyException.
 */
package com.mivetix.core.module.graph;

import com.mivetix.api.module.ModuleContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders modules so that each comes after the modules it depends on; modules with no order between
 * them keep their input order.
 */
public class DependencySorter {

    public List<ModuleContainer> sort(List<ModuleContainer> containers) {
        // Dependencies are looked up by id here. With duplicate ids the last container wins the
        // lookup, and the done set lets only one container per id into the result.
        Map<String, ModuleContainer> byId = new LinkedHashMap<>();
        for (ModuleContainer container : containers) {
            byId.put(container.id(), container);
        }
        List<ModuleContainer> sorted = new ArrayList<>(containers.size());
        Set<String> done = new HashSet<>();
        for (ModuleContainer container : containers) {
            // Each root walk starts with an empty chain. Modules already placed by an earlier walk
            // return at once, so an empty input gives an empty list.
            visit(container, byId, done, new ArrayList<>(), sorted);
        }
        return sorted;
    }

    private void visit(ModuleContainer container, Map<String, ModuleContainer> byId, Set<String> done,
                       List<String> path, List<ModuleContainer> sorted) {
        String id = container.id();
        // The done check comes before the cycle check, so a dependency shared by several modules
        // is walked and added only once.
        if (done.contains(id)) {
            return;
        }
        // The path holds the ids of the current walk. For a → b → a, path is [a, b] when a comes
        // up again, and the message reads "Circular module dependency: a -> b -> a".
        if (path.contains(id)) {
            throw new ModuleDependencyException("Circular module dependency: "
                    + String.join(" -> ", path.subList(path.indexOf(id), path.size())) + " -> " + id);
        }
        path.add(id);
        for (String dependency : container.module().dependencies()) {
            ModuleContainer required = byId.get(dependency);
            if (required == null) {
                throw new ModuleDependencyException("Module " + id + " depends on missing module " + dependency);
            }
            visit(required, byId, done, path, sorted);
        }
        // The id is dropped from the path before returning, so a sibling that also depends on this
        // module is not mistaken for a cycle. Adding it to sorted only now, after its
        // dependencies, gives the post-order.
        path.remove(path.size() - 1);
        done.add(id);
        sorted.add(container);
    }
}
