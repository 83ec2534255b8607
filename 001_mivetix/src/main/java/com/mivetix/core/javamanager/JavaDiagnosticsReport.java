/*
 * Java manager counters: discoveries, downloads with their successes and failures, launches and
 * errors, plus runtime counts keyed by vendor.
 */
package com.mivetix.core.javamanager;

import java.util.Map;

public record JavaDiagnosticsReport(long discoveries, long downloads, long successfulDownloads,
                                    long failedDownloads, long launches, long errors,
                                    Map<String, Long> runtimesByVendor) {}
