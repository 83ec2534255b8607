/*
 * Keeps research experiments in memory under sequential ids and lets callers attach a result
 * later. A record is replaced on update, never edited. The queries read a live map whose iteration
 * order is not defined.
 */
package com.mivetix.core.research;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ExperimentTracker {
    private static final Logger log = LoggerFactory.getLogger(ExperimentTracker.class);
    private final ConcurrentHashMap<String, ResearchExperiment> experiments = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    public ResearchExperiment createExperiment(String proposalId, String description) {
        // Ids run "exp-1", "exp-2" and so on from a counter that is never reset, so they stay
        // unique within this tracker.
        String id = "exp-" + counter.incrementAndGet();
        ResearchExperiment experiment = new ResearchExperiment(id, proposalId, description, null, System.currentTimeMillis());
        experiments.put(id, experiment);
        log.info("Experiment created: {}", id);
        return experiment;
    }
    public ResearchExperiment getExperiment(String experimentId) { return experiments.get(experimentId); }
    public boolean updateResult(String experimentId, String result) {
        var existing = experiments.get(experimentId);
        if (existing == null) return false;
        // The new record carries the result but keeps the id, proposal and creation time. An
        // unknown id returns false and stores nothing.
        var updated = new ResearchExperiment(existing.experimentId(), existing.proposalId(), existing.description(), result, existing.createdAt());
        experiments.put(experimentId, updated);
        log.info("Experiment {} result updated", experimentId);
        return true;
    }
    public List<ResearchExperiment> getProposalExperiments(String proposalId) {
        var results = new ArrayList<ResearchExperiment>();
        for (var e : experiments.values()) {
            if (e.proposalId().equals(proposalId)) results.add(e);
        }
        return results;
    }
    public List<ResearchExperiment> getLatestExperiments(int limit) {
        // Newest first by creation time: limit 2 over times 5, 9 and 7 gives 9 then 7. A limit of
        // 0 gives an empty list, and Stream.limit throws IllegalArgumentException on a negative
        // one.
        return experiments.values().stream()
            .sorted(Comparator.comparingLong(ResearchExperiment::createdAt).reversed())
            .limit(limit)
            .collect(Collectors.toList());
    }
    public int count() { return experiments.size(); }
}
