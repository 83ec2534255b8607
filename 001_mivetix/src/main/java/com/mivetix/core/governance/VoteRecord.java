/*
 * One user's vote on a proposal: in favour or against, and when.
 */
package com.mivetix.core.governance;

public record VoteRecord(String voteId, String proposalId, String userId, boolean inFavor, long votedAt) {}
