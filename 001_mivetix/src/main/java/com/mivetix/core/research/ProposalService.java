/*
 * Holds research proposals in memory under sequential "prop-" ids. A proposal starts as
 * "submitted" with no tags, and updateStatus stores a copy with the new status. The list and
 * search methods scan all stored proposals in no defined order.
 */
package com.mivetix.core.research;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ProposalService {
    private static final Logger log = LoggerFactory.getLogger(ProposalService.class);
    private final ConcurrentHashMap<String, Proposal> proposals = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    public Proposal submit(String title, String description, String author, String domain) {
        String id = "prop-" + counter.incrementAndGet();
        Proposal proposal = new Proposal(id, title, description, author, domain, "submitted", System.currentTimeMillis(), List.of());
        proposals.put(id, proposal);
        log.info("Proposal submitted: {}", id);
        return proposal;
    }
    public Proposal get(String proposalId) { return proposals.get(proposalId); }
    public Proposal updateStatus(String proposalId, String newStatus) {
        var existing = proposals.get(proposalId);
        if (existing == null) return null;
        // Any status string is accepted as given. Every other field, submittedAt and tags
        // included, is carried over. An unknown id returns null.
        var updated = new Proposal(existing.proposalId(), existing.title(), existing.description(), existing.author(), existing.domain(), newStatus, existing.submittedAt(), existing.tags());
        proposals.put(proposalId, updated);
        return updated;
    }
    public List<Proposal> list() { return List.copyOf(proposals.values()); }
    public List<Proposal> search(String query) {
        // A proposal matches when its title or description contains the query, ignoring case. A
        // null query throws NullPointerException.
        String lower = query.toLowerCase();
        var results = new ArrayList<Proposal>();
        for (var p : proposals.values()) {
            if (p.title().toLowerCase().contains(lower) || p.description().toLowerCase().contains(lower)) results.add(p);
        }
        return results;
    }
    public List<Proposal> listByDomain(String domain) {
        var results = new ArrayList<Proposal>();
        for (var p : proposals.values()) {
            // Domains compare without case, so "ai" returns proposals filed under "AI".
            if (p.domain().equalsIgnoreCase(domain)) results.add(p);
        }
        return results;
    }
    public int count() { return proposals.size(); }
}
