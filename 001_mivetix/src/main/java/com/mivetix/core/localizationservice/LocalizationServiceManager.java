/*
 * Fronts the localization service: it builds its own locale registry, translation store,
 * translation memory and diagnostics, and passes add and lookup calls through to the registry and
 * the store. Each add raises the matching diagnostics counter only when the delegate reports
 * success. Projects are kept in an in-memory map keyed by a random UUID, and project status is
 * computed on each request by comparing the store's keys for the source locale and the target
 * locales. The memory is reached only through its accessor, and nothing here writes to it.
 */
package com.mivetix.core.localizationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizationServiceManager {
    private static final Logger log = LoggerFactory.getLogger(LocalizationServiceManager.class);
    private final LocaleManager localeManager;
    private final TranslationStore translationStore;
    private final TranslationMemory translationMemory;
    private final LocalizationDiagnostics diagnostics;
    private final ConcurrentHashMap<String, LocalizationProject> projects = new ConcurrentHashMap<>();

    public LocalizationServiceManager() {
        this.localeManager = new LocaleManager();
        this.translationStore = new TranslationStore();
        this.translationMemory = new TranslationMemory();
        this.diagnostics = new LocalizationDiagnostics();
    }

    public boolean addLocale(String code, String name) {
        boolean added = localeManager.addLocale(code, name);
        if (added) {
            diagnostics.recordLocaleAdded();
        }
        return added;
    }

    public boolean addTranslation(String locale, String key, String value) {
        // The locale registry is not consulted, so translations can be stored under any locale
        // string. The store returns true for every add, so overwriting an existing key also counts
        // as a new translation.
        boolean added = translationStore.addTranslation(locale, key, value);
        if (added) {
            diagnostics.recordTranslationAdded();
        }
        return added;
    }

    public String getTranslation(String locale, String key) {
        return translationStore.getTranslation(locale, key);
    }

    /**
     * The store hands back an unmodifiable copy, or an empty map for an unknown locale, so callers
     * cannot change stored translations through the result.
     */
    public Map<String, String> getTranslations(String locale) {
        return translationStore.getTranslations(locale);
    }

    public List<TranslationEntry> searchTranslations(String query) {
        return translationStore.searchTranslations(query);
    }

    /**
     * The translation memory, where translated text is kept for reuse.
     */
    public TranslationMemory translationMemory() {
        return translationMemory;
    }

    public LocalizationProject createProject(String name, String sourceLocale, List<String> targetLocales) {
        // Every call creates a new project, even when the name repeats. The project starts with
        // status "active" and the current wall-clock time in milliseconds.
        String projectId = UUID.randomUUID().toString();
        LocalizationProject project = new LocalizationProject(
                projectId, name, sourceLocale, targetLocales, "active",
                System.currentTimeMillis());
        projects.put(projectId, project);
        diagnostics.recordProjectCreated();
        log.info("Localization project created: {}", projectId);
        return project;
    }

    public ProjectStatus getProjectStatus(String projectId) {
        LocalizationProject project = projects.get(projectId);
        // An unknown id gives null rather than an empty status, so callers must check the result
        // before using it.
        if (project == null) {
            return null;
        }
        // totalKeys counts the source locale's keys. translatedKeys counts the keys in each
        // target locale that the source also has.
        Map<String, String> source = translationStore.getTranslations(project.sourceLocale());
        int totalKeys = source.size();
        int translatedKeys = project.targetLocales().stream()
                .mapToInt(l -> (int) translationStore.getTranslations(l).keySet().stream()
                        .filter(source::containsKey).count())
                .sum();
        // Example: 10 source keys and 2 targets holding 10 and 5 keys give 15 / (2 * 10) = 0.75.
        // With no source keys or no targets, progress is 0.0 and no division happens.
        double progress = totalKeys == 0 || project.targetLocales().isEmpty() ? 0.0
                : (double) translatedKeys / (project.targetLocales().size() * totalKeys);
        return new ProjectStatus(projectId, project.name(), project.status(),
                totalKeys, translatedKeys, progress);
    }
}
