/*
 * A validation problem on one key of a translation job, with severity.
 */
package com.mivetix.core.translation;

public record ValidationIssue(String issueId, String jobId, String key, String message, String severity) {}
