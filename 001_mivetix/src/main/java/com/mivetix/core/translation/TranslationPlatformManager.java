/*
 * Fronts the translation workflow. It builds its own service, validation engine, bundle generator
 * and diagnostics, hands job and submission calls to the service, and bumps the matching
 * diagnostics counter only when a call succeeds. Bundles are found or created per locale from the
 * translations submitted to jobs targeting that locale, then published through the generator.
 * Review outcomes are kept in this class's own map. Project progress is looked up here first and
 * then, using the same id as a job id, in the service.
 */
package com.mivetix.core.translation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orchestrator for translation platform
 */
public class TranslationPlatformManager {
    private static final Logger log = LoggerFactory.getLogger(TranslationPlatformManager.class);

    private final TranslationService translationService;
    private final QAValidationEngine validationEngine;
    private final BundleGenerator bundleGenerator;
    private final TranslationDiagnostics diagnostics;
    private final ConcurrentHashMap<String, ReviewOutcome> reviewOutcomes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ProjectProgress> projectProgressMap = new ConcurrentHashMap<>();

    /**
     * Each manager creates fresh collaborators, so two managers share no jobs, bundles or
     * counters.
     */
    public TranslationPlatformManager() {
        this.translationService = new TranslationService();
        this.validationEngine = new QAValidationEngine();
        this.bundleGenerator = new BundleGenerator();
        this.diagnostics = new TranslationDiagnostics();
    }

    public TranslationJob createTranslationJob(String projectId, String sourceLocale,
                                                String targetLocale, List<String> keys) {
        TranslationJob job = translationService.createJob(projectId, sourceLocale, targetLocale, keys);
        diagnostics.recordJobCreated();
        log.info("Translation job created via manager: {}", job.jobId());
        return job;
    }

    public boolean submitTranslation(String jobId, String key, String value) {
        // The service returns true only for a known job id, so submissions to unknown jobs leave
        // the translation counter unchanged.
        boolean success = translationService.submitTranslation(jobId, key, value);
        if (success) {
            diagnostics.recordTranslationSubmitted();
        }
        return success;
    }

    public ReviewOutcome submitReview(String jobId, String reviewerId, String decision) {
        // Reviews are keyed by a random UUID, so repeated reviews of the same job by the same
        // reviewer are all kept, not replaced.
        String outcomeId = UUID.randomUUID().toString();
        ReviewOutcome outcome = new ReviewOutcome(outcomeId, jobId, reviewerId, decision,
                System.currentTimeMillis());
        reviewOutcomes.put(outcomeId, outcome);
        log.info("Review submitted for job {} by {}: {}", jobId, reviewerId, decision);
        return outcome;
    }

    /**
     * Returns any existing bundle for the locale. Map order is unspecified, so with several
     * bundles any one may come back. If none exists, this getter creates a bundle from the
     * translations submitted to jobs for that locale, which also advances the locale's version.
     */
    public TranslationBundle getBundle(String locale) {
        java.util.Optional<TranslationBundle> existing = bundleGenerator.listBundles().stream()
                .filter(b -> b.locale().equals(locale))
                .findFirst();
        if (existing.isPresent()) {
            return existing.get();
        }
        Map<String, String> translations = translationService.getTranslations(locale);
        return bundleGenerator.generateBundle(locale, translations);
    }

    public boolean publishBundle(String locale) {
        // Because getBundle generates a bundle when the locale has none, publishing a locale with
        // no submissions still creates a bundle, possibly empty, and advances that locale's
        // version.
        TranslationBundle bundle = getBundle(locale);
        if (bundle == null) return false;
        // The publish counter rises on every successful call, so publishing the same locale twice
        // counts two publications of one bundle.
        boolean published = bundleGenerator.publishBundle(bundle.bundleId());
        if (published) {
            diagnostics.recordBundlePublished();
        }
        return published;
    }

    public ProjectProgress getProjectProgress(String projectId) {
        ProjectProgress progress = projectProgressMap.get(projectId);
        if (progress != null) return progress;
        // The project id is passed to the service as a job id, so an id like "tj-3" returns that
        // job's key progress.
        ProjectProgress jobProgress = translationService.getJobProgress(projectId);
        if (jobProgress != null) return jobProgress;
        // Ids unknown to both maps get an all-zero record rather than null.
        return new ProjectProgress(projectId, 0, 0, 0, 0.0);
    }
}
