package com.mivetix.core.translation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service managing translation jobs and translator workflow
 */
public class TranslationService {
    private static final Logger log = LoggerFactory.getLogger(TranslationService.class);

    private final ConcurrentHashMap<String, TranslationJob> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Submitted values by job id, then key.
     */
    private final ConcurrentHashMap<String, Map<String, String>> entries = new ConcurrentHashMap<>();

    public TranslationJob createJob(String projectId, String sourceLocale, String targetLocale, List<String> keys) {
        // Ids run "tj-1", "tj-2" and so on, per service instance.
        String id = "tj-" + counter.incrementAndGet();
        // Every job starts with status "created".
        TranslationJob job = new TranslationJob(id, projectId, sourceLocale, targetLocale, keys, "created", System.currentTimeMillis());
        jobs.put(id, job);
        log.info("Translation job created: {}", id);
        return job;
    }

    public TranslationJob getJob(String jobId) {
        return jobs.get(jobId);
    }

    public List<TranslationJob> listJobs() {
        return List.copyOf(jobs.values());
    }

    /**
     * Returns true whenever the job id is known, and keeps the value under the job and key; a
     * later value for the same key replaces it.
     */
    public boolean submitTranslation(String jobId, String key, String value) {
        TranslationJob job = jobs.get(jobId);
        if (job == null) return false;
        entries.computeIfAbsent(jobId, k -> new ConcurrentHashMap<>()).put(key, value);
        log.info("Translation submitted for job {} key {}", jobId, key);
        return true;
    }

    /**
     * The values submitted to jobs that translate into the locale. Where jobs share a key, the one
     * met last in map order wins.
     */
    public Map<String, String> getTranslations(String locale) {
        Map<String, String> translations = new HashMap<>();
        for (TranslationJob job : jobs.values()) {
            if (job.targetLocale().equals(locale)) {
                translations.putAll(entries.getOrDefault(job.jobId(), Map.of()));
            }
        }
        return translations;
    }

    public ProjectProgress getJobProgress(String jobId) {
        TranslationJob job = jobs.get(jobId);
        if (job == null) return null;
        int totalKeys = job.keys().size();
        // Counts the job's keys that have a submitted value: 3 of 4 keys give 0.75, and a job with
        // no keys reports 0.0. Reviews are kept by the platform manager, not here.
        Map<String, String> submitted = entries.getOrDefault(jobId, Map.of());
        long translated = job.keys().stream().filter(submitted::containsKey).count();
        double progress = totalKeys == 0 ? 0.0 : (double) translated / totalKeys;
        return new ProjectProgress(jobId, totalKeys, translated, 0, progress);
    }

    /**
     * Holds a single entry of the form "totalJobs:N".
     */
    public List<String> getTranslatorStats() {
        List<String> stats = new ArrayList<>();
        stats.add("totalJobs:" + jobs.size());
        return stats;
    }
}
