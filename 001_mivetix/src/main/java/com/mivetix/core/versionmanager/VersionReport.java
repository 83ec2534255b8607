/*
 * Counters of version refreshes, installs and their outcomes, verifications and errors, plus
 * installs grouped by a type key.
 */
package com.mivetix.core.versionmanager;

import java.util.Map;

public record VersionReport(long refreshes, long installs, long successfulInstalls, long failedInstalls,
                            long verifications, long passedVerifications, long errors,
                            Map<String, Long> installsByType) {}
