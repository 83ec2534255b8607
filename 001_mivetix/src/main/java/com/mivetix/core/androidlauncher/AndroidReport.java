/*
 * Counts of launches by outcome, of downloads and of errors, as one report.
 */
package com.mivetix.core.androidlauncher;

public record AndroidReport(long totalLaunches, long successfulLaunches, long failedLaunches,
                            long totalDownloads, long errorCount) {
}
