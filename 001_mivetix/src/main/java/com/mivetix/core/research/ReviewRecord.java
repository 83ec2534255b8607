/*
 * One reviewer's decision on a proposal, with the time it was reviewed.
 */
package com.mivetix.core.research;

public record ReviewRecord(String reviewId, String proposalId, String reviewerId, String decision,
                           long reviewedAt) {}
