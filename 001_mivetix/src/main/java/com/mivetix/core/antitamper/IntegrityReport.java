/*
 * Result of verifying the files under a path: file counts, intact flag and duration.
 */
package com.mivetix.core.antitamper;

public record IntegrityReport(String path, boolean intact, int totalFiles, int verifiedFiles, int failedFiles,
                              long durationMs) {
}
