package com.mivetix.core.mod;

/**
 * The mod counters at one moment.
 */
public record ModReport(long totalRegistrations, long totalEnables, long totalDisables, long totalUpdates,
                        long errorCount) {}
