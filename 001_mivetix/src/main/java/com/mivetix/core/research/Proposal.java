package com.mivetix.core.research;

import java.util.List;

/**
 * A research proposal; status starts as "submitted" and submittedAt is epoch milliseconds.
 */
public record Proposal(String proposalId, String title, String description, String author, String domain,
                       String status, long submittedAt, List<String> tags) {}
