/*
 * Keeps sample projects in a concurrent map keyed by id. Lookups by id, level, SDK version or
 * free-text query scan all stored values. Results are fresh lists, so later saves or deletes do
 * not change a list already returned.
 */
package com.mivetix.core.sampleprojects;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ProjectRepository {
    private static final Logger log = LoggerFactory.getLogger(ProjectRepository.class);

    private final ConcurrentHashMap<String, SampleProject> store = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger(0);

    public void save(SampleProject project) {
        // Replaces any project with the same id.
        store.put(project.id(), project);
        // The counter rises on every save, overwrites included, and falls only on real deletions.
        // count() reads the map size, not this counter.
        counter.incrementAndGet();
        log.debug("Project saved: {}", project.id());
    }

    public SampleProject findById(String projectId) {
        return store.get(projectId);
    }

    public List<SampleProject> findAll() {
        return List.copyOf(store.values());
    }

    public List<SampleProject> findByLevel(String level) {
        return store.values().stream()
                .filter(p -> p.level().equals(level))
                .toList();
    }

    public List<SampleProject> findBySdkVersion(String sdkVersion) {
        return store.values().stream()
                .filter(p -> Objects.equals(p.sdkVersion(), sdkVersion))
                .toList();
    }

    public List<SampleProject> search(String query) {
        // A null or blank query returns nothing rather than everything.
        if (query == null || query.isBlank()) {
            return List.of();
        }
        // Matching is a case-insensitive substring test, and a match in any one of name,
        // description, tags or category is enough. For example, "Cube" matches the name "MyCube"
        // or the tag "cubes".
        String lower = query.toLowerCase();
        return store.values().stream()
                .filter(p -> p.name().toLowerCase().contains(lower)
                        || p.description().toLowerCase().contains(lower)
                        || p.tags().stream().anyMatch(t -> t.toLowerCase().contains(lower))
                        || p.category().toLowerCase().contains(lower))
                .toList();
    }

    public void delete(String projectId) {
        // Deleting an unknown id changes nothing, including the counter.
        SampleProject removed = store.remove(projectId);
        if (removed != null) {
            counter.decrementAndGet();
            log.debug("Project deleted: {}", projectId);
        }
    }

    public int count() {
        return store.size();
    }
}
