/*
 * Counts created jobs, submitted translations, published bundles and errors in separate atomic
 * counters, and copies them into a report on request. The counters only rise and are never reset.
 * Callers decide when each event counts.
 */
package com.mivetix.core.translation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostics for translation platform
 */
public class TranslationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(TranslationDiagnostics.class);

    private final AtomicLong jobs = new AtomicLong();
    private final AtomicLong translations = new AtomicLong();
    private final AtomicLong bundles = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordJobCreated() {
        jobs.incrementAndGet();
    }

    public void recordTranslationSubmitted() {
        translations.incrementAndGet();
    }

    public void recordBundlePublished() {
        bundles.incrementAndGet();
    }

    public void recordError() {
        errors.incrementAndGet();
        log.warn("Translation diagnostics error recorded");
    }

    public long totalJobs() {
        return jobs.get();
    }

    public long totalTranslations() {
        return translations.get();
    }

    public long totalBundles() {
        return bundles.get();
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * The four counters are read one after another, so increments made concurrently can leave the
     * report's figures taken at slightly different moments.
     */
    public TranslationPlatformReport generateReport() {
        TranslationPlatformReport report = new TranslationPlatformReport(
                jobs.get(), translations.get(), bundles.get(), errors.get());
        log.info("Generated translation platform report");
        return report;
    }
}
