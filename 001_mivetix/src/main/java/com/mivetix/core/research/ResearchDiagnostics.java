/*
 * Counts research activity in counters that only grow, plus a per-domain tally, and bundles their
 * current values into a ResearchReport. Nothing here resets them.
 */
package com.mivetix.core.research;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ResearchDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(ResearchDiagnostics.class);
    private final AtomicLong proposals = new AtomicLong();
    private final AtomicLong experiments = new AtomicLong();
    private final AtomicLong reviews = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final ConcurrentHashMap<String, Long> proposalsByDomain = new ConcurrentHashMap<>();

    public void recordProposalSubmitted() {
        proposals.incrementAndGet();
    }

    public void recordExperimentCreated() {
        experiments.incrementAndGet();
    }

    public void recordReviewCompleted() {
        reviews.incrementAndGet();
    }

    public void recordError() {
        errors.incrementAndGet();
        log.warn("Research diagnostics error recorded");
    }

    public long totalProposals() {
        return proposals.get();
    }

    public long totalExperiments() {
        return experiments.get();
    }

    public long totalReviews() {
        return reviews.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public void trackProposalDomain(String domain) {
        // The first call for a domain stores 1, and later calls add to it, so three calls with
        // "AI" leave 3. Domains are told apart by their exact spelling.
        proposalsByDomain.merge(domain, 1L, Long::sum);
    }

    public ResearchReport generateReport() {
        // Each counter is read separately, so under concurrent updates the totals need not come
        // from one instant. The domain map is an unmodifiable copy.
        var report = new ResearchReport(
            proposals.get(),
            experiments.get(),
            reviews.get(),
            errors.get(),
            Map.copyOf(proposalsByDomain)
        );
        log.info("Generated research report");
        return report;
    }
}
