/*
 * Counts localization events in four atomic counters that only increase, and copies their values
 * into a report on request.
 */
package com.mivetix.core.localizationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class LocalizationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(LocalizationDiagnostics.class);
    /**
     * Each counter is raised by its record method and read by its total method; nothing here
     * lowers or resets them, so the locale count covers every addition even if that locale is
     * later removed from the registry.
     */
    private final AtomicLong locales = new AtomicLong();
    private final AtomicLong translations = new AtomicLong();
    private final AtomicLong projects = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordLocaleAdded() {
        locales.incrementAndGet();
    }

    public void recordTranslationAdded() {
        translations.incrementAndGet();
    }

    public void recordProjectCreated() {
        projects.incrementAndGet();
    }

    /**
     * Unlike the other record methods, counting an error also logs a warning each time.
     */
    public void recordError() {
        errors.incrementAndGet();
        log.warn("Localization diagnostics error recorded");
    }

    public long totalLocales() {
        return locales.get();
    }

    public long totalTranslations() {
        return translations.get();
    }

    public long totalProjects() {
        return projects.get();
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * The four counters are read one after another, so under concurrent recording the report may
     * hold values from slightly different moments.
     */
    public LocalizationServiceReport generateReport() {
        LocalizationServiceReport report = new LocalizationServiceReport(
                locales.get(), translations.get(), projects.get(), errors.get());
        log.info("Generated localization service report");
        return report;
    }
}
