/*
 * Coordinates governance actions. Proposals are kept by the proposal manager, votes by the voting
 * engine and reputation by the reputation service, and each successful create, vote or comment is
 * counted in diagnostics. All four components are built in the constructor, so their state belongs
 * to this manager alone. A proposal takes votes while active, and once closeVoting marks it
 * closed, submitVote returns null for it. Comments are held in a map inside this class.
 */
package com.mivetix.core.governance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GovernanceManager – coordinates proposals, voting, reputation,
 * and diagnostics.
 */
public class GovernanceManager {

  private static final Logger log = LoggerFactory.getLogger(GovernanceManager.class);

  private final ProposalManager proposalManager;
  private final VotingEngine votingEngine;
  private final ReputationService reputationService;
  private final GovernanceDiagnostics diagnostics;
  private final ConcurrentHashMap<String, DiscussionComment> comments = new ConcurrentHashMap<>();

  public GovernanceManager() {
    this.proposalManager = new ProposalManager();
    this.votingEngine = new VotingEngine();
    this.reputationService = new ReputationService();
    this.diagnostics = new GovernanceDiagnostics();
  }

  /**
   * Creates a new proposal.
   */
  public GovernanceProposal createProposal(String title, String description, String authorId) {
    GovernanceProposal proposal = proposalManager.create(title, description, authorId);
    diagnostics.recordProposalCreated();
    log.info("Governance proposal created: {}", proposal.proposalId());
    return proposal;
  }

  /**
   * Submits a vote on a proposal.
   */
  public VoteRecord submitVote(String proposalId, String userId, boolean inFavor) {
    if (proposalId == null || userId == null) return null;
    GovernanceProposal proposal = proposalManager.get(proposalId);
    if (proposal == null || !"active".equals(proposal.status())) {
      log.warn("Vote rejected on proposal {} by {}: proposal not open", proposalId, userId);
      return null;
    }

    VoteRecord record;
    // The lock makes the already-voted check and the insert one step for callers of this method,
    // so two concurrent votes by the same user on one proposal cannot both pass hasVoted.
    synchronized (votingEngine) {
      if (votingEngine.hasVoted(proposalId, userId)) {
        log.warn("Vote rejected on proposal {} by {}: already voted", proposalId, userId);
        return null;
      }
      record = votingEngine.submitVote(proposalId, userId, inFavor);
    }
    diagnostics.recordVoteSubmitted();

    // Award reputation for votes in favor
    if (inFavor) {
      // Only votes in favor earn one point; votes against change no score and add no history
      // entry.
      reputationService.addReputation(userId, 1);
    }

    log.info("Vote submitted on proposal {} by {}", proposalId, userId);
    return record;
  }

  /**
   * Gets a proposal by ID.
   */
  public GovernanceProposal getProposal(String proposalId) {
    return proposalManager.get(proposalId);
  }

  /**
   * Gets active proposals.
   */
  public List<GovernanceProposal> getActiveProposals() {
    return proposalManager.listByStatus("active");
  }

  /**
   * Gets vote results for a proposal.
   */
  public VoteResults getResults(String proposalId) {
    return votingEngine.getResults(proposalId);
  }

  /**
   * Adds a comment to a proposal.
   */
  public DiscussionComment addComment(String proposalId, String userId, String comment) {
    // Each comment gets a random UUID key and the current time, and proposalId is stored as given.
    String commentId = UUID.randomUUID().toString();
    DiscussionComment record = new DiscussionComment(
        commentId, proposalId, userId, comment, System.currentTimeMillis());
    comments.put(commentId, record);
    diagnostics.recordCommentAdded();
    log.info("Comment added to proposal {} by {}", proposalId, userId);
    return record;
  }

  /**
   * Closes voting for a proposal.
   */
  public boolean closeVoting(String proposalId) {
    // Only the proposal status changes; recorded votes stay, so getResults still reports them
    // after closing.
    boolean closed = proposalManager.closeVoting(proposalId);
    if (closed) {
      log.info("Voting closed for proposal {}", proposalId);
    }
    return closed;
  }
}
