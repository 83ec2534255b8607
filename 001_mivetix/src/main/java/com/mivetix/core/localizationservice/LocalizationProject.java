/*
 * A translation project: its source locale, target locales, status and creation time.
 */
package com.mivetix.core.localizationservice;

import java.util.List;

public record LocalizationProject(String projectId, String name, String sourceLocale, List<String> targetLocales,
                                  String status, long createdAt) {}
