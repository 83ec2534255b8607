/*
 * Platform totals for translation jobs, translations, bundles and errors.
 */
package com.mivetix.core.translation;

public record TranslationPlatformReport(long totalJobs, long totalTranslations, long totalBundles, long errorCount) {}
