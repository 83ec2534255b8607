/*
 * Totals of proposals, experiments, reviews and errors, with proposal counts per domain.
 */
package com.mivetix.core.research;

import java.util.Map;

public record ResearchReport(long totalProposals, long totalExperiments, long totalReviews, long errorCount,
                             Map<String, Long> proposalsByDomain) {}
