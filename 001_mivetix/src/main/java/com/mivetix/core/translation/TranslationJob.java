/*
 * A translation job: project, source and target locales, keys, status and creation time.
 */
package com.mivetix.core.translation;

import java.util.List;

public record TranslationJob(String jobId, String projectId, String sourceLocale, String targetLocale,
                             List<String> keys, String status, long createdAt) {}
