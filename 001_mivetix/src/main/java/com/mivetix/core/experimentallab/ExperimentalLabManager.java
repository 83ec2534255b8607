/*
 * Front object for the lab. Each write call delegates to one component, and creation, feedback and
 * benchmark calls then bump the matching LabDiagnostics counter. The no-argument constructor
 * builds fresh components, while the other takes them from the caller so that several managers can
 * share state. The getters expose the components, and calls made on them directly skip the
 * diagnostics counters.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class ExperimentalLabManager {

    private static final Logger log = LoggerFactory.getLogger(ExperimentalLabManager.class);
    private final ExperimentRegistry registry;
    private final FeatureFlagService featureFlagService;
    private final MetricsCollector metricsCollector;
    private final FeedbackCollector feedbackCollector;
    private final LabDiagnostics diagnostics;

    /**
     * Each instance built this way owns separate in-memory stores, so it cannot see data held by
     * another manager.
     */
    public ExperimentalLabManager() {
        this.registry = new ExperimentRegistry();
        this.featureFlagService = new FeatureFlagService();
        this.metricsCollector = new MetricsCollector();
        this.feedbackCollector = new FeedbackCollector();
        this.diagnostics = new LabDiagnostics();
    }

    public ExperimentalLabManager(ExperimentRegistry registry, FeatureFlagService featureFlagService,
                                 MetricsCollector metricsCollector, FeedbackCollector feedbackCollector,
                                 LabDiagnostics diagnostics) {
        this.registry = registry;
        this.featureFlagService = featureFlagService;
        this.metricsCollector = metricsCollector;
        this.feedbackCollector = feedbackCollector;
        this.diagnostics = diagnostics;
    }

    /**
     * The counter is bumped only after the registry has returned the record, so an exception from
     * create leaves the count unchanged.
     */
    public Experiment createExperiment(String name, String owner, String description) {
        var exp = registry.create(name, owner, description);
        diagnostics.recordExperimentCreated();
        log.info("Experimental lab experiment created: {}", name);
        return exp;
    }

    /**
     * Does not check the registry, so flags can exist for ids that have no experiment.
     */
    public void setFeatureFlag(String experimentId, String flagKey, boolean enabled) {
        featureFlagService.setFlag(experimentId, flagKey, enabled);
    }

    public List<Experiment> getExperiments() { return registry.list(); }

    public Experiment getExperiment(String experimentId) { return registry.get(experimentId); }

    /**
     * The collector clamps the rating before storing it, and the returned record carries the
     * clamped value.
     */
    public FeedbackRecord recordFeedback(String experimentId, String userId, int rating, String comments) {
        var record = feedbackCollector.recordFeedback(experimentId, userId, rating, comments);
        diagnostics.recordFeedback();
        return record;
    }

    public BenchmarkRun recordBenchmark(String experimentId, double fps, double cpu, double gpu, double ram) {
        var run = metricsCollector.recordBenchmark(experimentId, fps, cpu, gpu, ram);
        diagnostics.recordBenchmark();
        return run;
    }

    /**
     * Rollout is held in the flag states, not in the Experiment record, whose rolloutPercentage
     * stays as it was. A true result only means the experiment exists: if no flags are set for it,
     * nothing changes.
     */
    public boolean updateRolloutPercentage(String experimentId, int percentage) {
        if (registry.get(experimentId) == null) {
            log.warn("Experiment not found for rollout update: {}", experimentId);
            return false;
        }
        featureFlagService.setRolloutPercentage(experimentId, percentage);
        return true;
    }

    public ExperimentRegistry getRegistry() { return registry; }
    public FeatureFlagService getFeatureFlagService() { return featureFlagService; }
    public MetricsCollector getMetricsCollector() { return metricsCollector; }
    public FeedbackCollector getFeedbackCollector() { return feedbackCollector; }
    public LabDiagnostics getDiagnostics() { return diagnostics; }
}
