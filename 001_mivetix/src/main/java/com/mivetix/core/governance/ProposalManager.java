/*
 * Stores governance proposals in memory by generated ID and replaces the immutable record whenever
 * its status changes. New proposals start active with no tags. closeVoting moves only active ones
 * to closed, while updateStatus sets any status. Listing and search read the live map, so results
 * reflect concurrent changes and come in no fixed order.
 */
package com.mivetix.core.governance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ProposalManager – creates, updates and closes governance proposals.
 */
public class ProposalManager {

  private static final Logger log = LoggerFactory.getLogger(ProposalManager.class);

  private final ConcurrentHashMap<String, GovernanceProposal> proposals = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();

  /**
   * Creates a new proposal.
   */
  public GovernanceProposal create(String title, String description, String authorId) {
    // IDs come from a per-instance counter starting at 1, giving gp-1, gp-2 and so on, and are
    // unique within this manager only.
    String id = "gp-" + counter.incrementAndGet();
    GovernanceProposal proposal = new GovernanceProposal(
        id, title, description, authorId, "active", System.currentTimeMillis(), List.of()
    );
    proposals.put(id, proposal);
    log.info("Governance proposal created: {}", id);
    return proposal;
  }

  /**
   * Gets a proposal by ID.
   */
  public GovernanceProposal get(String proposalId) {
    return proposals.get(proposalId);
  }

  /**
   * Updates proposal status.
   */
  public GovernanceProposal updateStatus(String proposalId, String newStatus) {
    GovernanceProposal existing = proposals.get(proposalId);
    if (existing == null) return null;

    GovernanceProposal updated = new GovernanceProposal(
        existing.proposalId(), existing.title(), existing.description(),
        existing.authorId(), newStatus, existing.createdAt(), existing.tags()
    );
    // A plain put replaces whatever is stored, so concurrent status updates keep whichever write
    // lands last.
    proposals.put(proposalId, updated);
    return updated;
  }

  /**
   * Lists all proposals.
   */
  public List<GovernanceProposal> list() {
    return List.copyOf(proposals.values());
  }

  /**
   * Lists proposals by status.
   */
  public List<GovernanceProposal> listByStatus(String status) {
    ArrayList<GovernanceProposal> results = new ArrayList<>();
    for (GovernanceProposal p : proposals.values()) {
      // Matching ignores case, so Active and active both match; a null status matches nothing and
      // yields an empty list.
      if (p.status().equalsIgnoreCase(status)) {
        results.add(p);
      }
    }
    return results;
  }

  /**
   * Searches proposals by title or description.
   */
  public List<GovernanceProposal> search(String query) {
    // query must not be null because it is lowercased directly; an empty query matches every
    // proposal.
    String lower = query.toLowerCase();
    return proposals.values().stream()
        .filter(p -> p.title().toLowerCase().contains(lower)
            || p.description().toLowerCase().contains(lower))
        .collect(java.util.stream.Collectors.toList());
  }

  /**
   * Closes voting for a proposal.
   */
  public boolean closeVoting(String proposalId) {
    GovernanceProposal existing = proposals.get(proposalId);
    if (existing == null) return false;
    // A second call, or a call on a proposal in any other status, returns false and leaves the
    // proposal unchanged.
    if (!"active".equals(existing.status())) return false;

    proposals.put(proposalId, new GovernanceProposal(
        existing.proposalId(), existing.title(), existing.description(),
        existing.authorId(), "closed", existing.createdAt(), existing.tags()
    ));
    log.info("Voting closed for proposal {}", proposalId);
    return true;
  }
}
