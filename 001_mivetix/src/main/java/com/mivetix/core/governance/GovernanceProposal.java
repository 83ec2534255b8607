package com.mivetix.core.governance;

import java.util.List;

/**
 * A governance proposal; status is "active" while voting is open and "closed" after.
 */
public record GovernanceProposal(String proposalId, String title, String description, String authorId,
                                 String status, long createdAt, List<String> tags) {}
