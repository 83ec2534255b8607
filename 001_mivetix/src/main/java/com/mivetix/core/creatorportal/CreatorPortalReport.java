/*
 * Portal-wide totals of projects, releases and assets, plus an error count.
 */
package com.mivetix.core.creatorportal;

public record CreatorPortalReport(long totalProjects, long totalReleases, long totalAssets,
                                  long errorCount) {}
