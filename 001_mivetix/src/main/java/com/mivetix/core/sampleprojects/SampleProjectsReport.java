/*
 * Project, validation, download and error totals, with the time the report was generated, as text.
 */
package com.mivetix.core.sampleprojects;

public record SampleProjectsReport(long totalProjects, long totalValidations, long passedValidations,
                                   long failedValidations, long totalDownloads, long errorCount,
                                   String generatedAt) {}
