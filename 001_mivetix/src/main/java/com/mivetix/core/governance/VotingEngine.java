package com.mivetix.core.governance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VotingEngine – vote submission, aggregation and approval share.
 */
public class VotingEngine {

  private static final Logger log = LoggerFactory.getLogger(VotingEngine.class);

  private final ConcurrentHashMap<String, VoteRecord> votes = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, AtomicInteger> voterCount = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();

  /**
   * Submits a vote on a proposal.
   */
  public VoteRecord submitVote(String proposalId, String userId, boolean inFavor) {
    String id = "vote-" + counter.incrementAndGet();
    VoteRecord record = new VoteRecord(id, proposalId, userId, inFavor, System.currentTimeMillis());
    votes.put(id, record);
    voterCount.merge(proposalId, new AtomicInteger(1), (a, b) -> {
      a.incrementAndGet();
      return a;
    });
    log.info("Vote submitted by {} on proposal {}", userId, proposalId);
    return record;
  }

  /**
   * Gets a vote by ID.
   */
  public VoteRecord getVote(String voteId) {
    return votes.get(voteId);
  }

  /**
   * Checks if a user has already voted on a proposal.
   */
  public boolean hasVoted(String proposalId, String userId) {
    for (VoteRecord v : votes.values()) {
      if (v.proposalId().equals(proposalId) && v.userId().equals(userId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets all votes for a proposal.
   */
  public List<VoteRecord> getVotes(String proposalId) {
    ArrayList<VoteRecord> results = new ArrayList<>();
    for (VoteRecord v : votes.values()) {
      if (v.proposalId().equals(proposalId)) {
        results.add(v);
      }
    }
    return results;
  }

  /**
   * Computes vote results for a proposal.
   */
  public VoteResults getResults(String proposalId) {
    long inFavor = 0;
    long against = 0;

    for (VoteRecord v : votes.values()) {
      if (v.proposalId().equals(proposalId)) {
        if (v.inFavor()) inFavor++;
        else against++;
      }
    }

    long total = inFavor + against;
    double approvalRate = total > 0 ? (double) inFavor / total : 0.0;
    return new VoteResults(proposalId, inFavor, against, total, approvalRate);
  }

  /**
   * Returns the share of votes in favor as a fraction (0.0 - 1.0).
   */
  public double getApprovalRate(String proposalId) {
    return getResults(proposalId).approvalRate();
  }

  /**
   * Logs the close of voting and returns whether the proposal has any votes.
   */
  public boolean closeVoting(String proposalId) {
    boolean hasVotes = false;
    for (VoteRecord v : votes.values()) {
      if (v.proposalId().equals(proposalId)) {
        hasVotes = true;
        break;
      }
    }
    log.info("Voting closed for proposal {}", proposalId);
    return hasVotes;
  }
}
