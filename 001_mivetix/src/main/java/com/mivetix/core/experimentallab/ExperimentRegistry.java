/*
 * Keeps experiments in memory, keyed by a random UUID string assigned at creation. Records are
 * never changed in place: a status change builds a new Experiment that copies every other field
 * and replaces the map entry. Reads go straight to the concurrent map, and list returns a copy.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ExperimentRegistry {

    private static final Logger log = LoggerFactory.getLogger(ExperimentRegistry.class);
    /**
     * Maps each generated id to its current record; a replaced entry is dropped, so only the
     * latest version survives.
     */
    private final Map<String, Experiment> experiments = new ConcurrentHashMap<>();

    public Experiment create(String name, String owner, String description) {
        var id = UUID.randomUUID().toString();
        // New experiments start with status "created" and rollout percentage 0.
        var exp = new Experiment(id, name, owner, description, "created", 0, Instant.now());
        experiments.put(id, exp);
        log.info("Experiment created: {} ({})", name, id);
        return exp;
    }

    public Experiment get(String experimentId) {
        return experiments.get(experimentId);
    }

    public Experiment updateStatus(String experimentId, String status) {
        var existing = experiments.get(experimentId);
        // An unknown id yields null and stores nothing.
        if (existing == null) return null;
        var updated = new Experiment(experimentId, existing.name(), existing.owner(),
            existing.description(), status, existing.rolloutPercentage(), existing.createdAt());
        experiments.put(experimentId, updated);
        log.info("Experiment {} status updated to: {}", experimentId, status);
        return updated;
    }

    public List<Experiment> list() { return List.copyOf(experiments.values()); }

    public List<Experiment> search(String query) {
        // Matches case-insensitively on name or description; a null query throws
        // NullPointerException from toLowerCase.
        var lower = query.toLowerCase();
        return experiments.values().stream()
            .filter(e -> e.name().toLowerCase().contains(lower) || e.description().toLowerCase().contains(lower))
            .toList();
    }

    public int count() { return experiments.size(); }
}
