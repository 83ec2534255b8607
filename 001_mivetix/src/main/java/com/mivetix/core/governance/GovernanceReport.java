/*
 * Proposal, vote, comment and error totals, plus how many proposals are tracked.
 */
package com.mivetix.core.governance;

public record GovernanceReport(long totalProposals, long totalVotes, long totalComments, long errorCount,
                               long proposalsTracked) {}
