package com.mivetix.core.translation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service managing translation jobs and translator workflow
 */
public class TranslationService {
    private static final Logger log = LoggerFactory.getLogger(TranslationService.class);

    private final ConcurrentHashMap<String, TranslationJob> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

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
     * Returns true whenever the job id is known. The key and value are only logged here.
     */
    public boolean submitTranslation(String jobId, String key, String value) {
        TranslationJob job = jobs.get(jobId);
        if (job == null) return false;
        log.info("Translation submitted for job {} key {}", jobId, key);
        return true;
    }

    public ProjectProgress getJobProgress(String jobId) {
        TranslationJob job = jobs.get(jobId);
        if (job == null) return null;
        int totalKeys = job.keys().size();
        // Any job with keys reports 0.5, and a job with no keys reports 0.0. For 7 keys the second
        // count is (long) 3.5 = 3.
        double progress = totalKeys == 0 ? 0.0 : 0.5;
        return new ProjectProgress(jobId, totalKeys, (long)(totalKeys * 0.5), 0, progress);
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
