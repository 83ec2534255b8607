/*
 * Counts of locales, translations, projects and errors for the localization service.
 */
package com.mivetix.core.localizationservice;

public record LocalizationServiceReport(long totalLocales, long totalTranslations, long totalProjects,
                                        long errorCount) {}
