/*
 * A reviewer's decision on one translation job and when it was made.
 */
package com.mivetix.core.translation;

public record ReviewOutcome(String outcomeId, String jobId, String reviewerId, String decision, long reviewedAt) {}
