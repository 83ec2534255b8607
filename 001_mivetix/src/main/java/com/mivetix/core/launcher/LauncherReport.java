/*
 * Launcher counters: launches with successes and failures, installs with successes, and errors.
 */
package com.mivetix.core.launcher;

public record LauncherReport(long totalLaunches, long successfulLaunches, long failedLaunches, long totalInstalls,
                             long successfulInstalls, long errorCount) {}
