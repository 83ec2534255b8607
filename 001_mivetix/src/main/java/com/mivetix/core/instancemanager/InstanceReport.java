/*
 * Instance counters: creations and deletions, exports and imports each with success and failure
 * counts, and errors.
 */
package com.mivetix.core.instancemanager;

public record InstanceReport(long creations, long deletions, long exports, long successfulExports,
                             long failedExports, long imports, long successfulImports, long failedImports,
                             long errors) {}
