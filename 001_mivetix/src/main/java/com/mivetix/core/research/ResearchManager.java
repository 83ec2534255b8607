/*
 * Fronts the research services: it submits proposals, creates experiments and records reviews, and
 * updates the matching diagnostics counter after each write. All four services are built in the
 * constructor and held privately, so their state belongs to one manager instance.
 */
package com.mivetix.core.research;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ResearchManager {
    private static final Logger log = LoggerFactory.getLogger(ResearchManager.class);
    private final ProposalService proposalService;
    private final ExperimentTracker experimentTracker;
    private final KnowledgeRepository knowledgeRepository;
    private final ResearchDiagnostics diagnostics;
    private final ConcurrentHashMap<String, ReviewRecord> reviews = new ConcurrentHashMap<>();

    public ResearchManager() {
        this.proposalService = new ProposalService();
        this.experimentTracker = new ExperimentTracker();
        this.knowledgeRepository = new KnowledgeRepository();
        this.diagnostics = new ResearchDiagnostics();
    }

    public Proposal submitProposal(String title, String description, String author, String domain) {
        // The proposal is stored before it is counted. The domain goes to diagnostics exactly as
        // given, so "AI" and "ai" are tallied apart, though getProposalsByDomain returns both for
        // either spelling.
        var proposal = proposalService.submit(title, description, author, domain);
        diagnostics.recordProposalSubmitted();
        diagnostics.trackProposalDomain(domain);
        log.info("Submitted research proposal: {}", proposal.proposalId());
        return proposal;
    }

    public Proposal getProposal(String proposalId) {
        return proposalService.get(proposalId);
    }

    public List<Proposal> getProposalsByDomain(String domain) {
        return proposalService.listByDomain(domain);
    }

    public ResearchExperiment createExperiment(String proposalId, String description) {
        // The proposal id is not checked against stored proposals, so an experiment can name one
        // that does not exist.
        var experiment = experimentTracker.createExperiment(proposalId, description);
        diagnostics.recordExperimentCreated();
        log.info("Created experiment {} for proposal {}", experiment.experimentId(), proposalId);
        return experiment;
    }

    public boolean recordExperimentResult(String experimentId, String result) {
        // Results are not counted in diagnostics, and an unknown experiment id returns false.
        boolean success = experimentTracker.updateResult(experimentId, result);
        if (success) {
            log.info("Recorded result for experiment {}", experimentId);
        }
        return success;
    }

    public List<TechnologyEntry> getTechnologyRadar() {
        return knowledgeRepository.getTechnologyRadar();
    }

    public ReviewRecord submitReview(String proposalId, String reviewerId, String decision) {
        String reviewId = UUID.randomUUID().toString();
        // Neither the proposal nor the decision is checked. Each call adds a new review under a
        // random id, so one reviewer can review a proposal more than once.
        var record = new ReviewRecord(reviewId, proposalId, reviewerId, decision, System.currentTimeMillis());
        reviews.put(reviewId, record);
        diagnostics.recordReviewCompleted();
        log.info("Review submitted for proposal {} by {}", proposalId, reviewerId);
        return record;
    }
}
