/*
 * Counts governance events in four atomic counters that callers bump after each proposal, vote,
 * comment or error. The counts are exposed one by one through getters or together in a report.
 */
package com.mivetix.core.governance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * GovernanceDiagnostics – report aggregation for governance operations.
 */
public class GovernanceDiagnostics {

  private static final Logger log = LoggerFactory.getLogger(GovernanceDiagnostics.class);

  private final AtomicLong proposals = new AtomicLong();
  private final AtomicLong votes = new AtomicLong();
  private final AtomicLong comments = new AtomicLong();
  private final AtomicLong errors = new AtomicLong();

  public void recordProposalCreated() {
    proposals.incrementAndGet();
  }

  public void recordVoteSubmitted() {
    votes.incrementAndGet();
  }

  public void recordCommentAdded() {
    comments.incrementAndGet();
  }

  public void recordError() {
    errors.incrementAndGet();
    // Each error is also logged as a warning, so frequent errors produce one log line apiece.
    log.warn("Governance diagnostics error recorded");
  }

  public long totalProposals() {
    return proposals.get();
  }

  public long totalVotes() {
    return votes.get();
  }

  public long totalComments() {
    return comments.get();
  }

  public long errorCount() {
    return errors.get();
  }

  /**
   * Produces an aggregated governance report.
   */
  public GovernanceReport generateReport() {
    // Each counter is read separately, so concurrent updates can mix values from slightly
    // different moments; building a report resets nothing.
    GovernanceReport report = new GovernanceReport(
        proposals.get(),
        votes.get(),
        comments.get(),
        errors.get(),
        proposals.get()
    );
    log.info("Generated governance report");
    return report;
  }
}
