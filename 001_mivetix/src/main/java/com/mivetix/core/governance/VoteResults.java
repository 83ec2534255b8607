package com.mivetix.core.governance;

/**
 * Vote counts of a proposal; approvalRate is the share of votes in favour (0.0 to 1.0).
 */
public record VoteResults(String proposalId, long inFavor, long against, long total, double approvalRate) {}
