/*
 * Tests the research workflow: proposals filed under a domain, experiments tied to a proposal with
 * sequential exp-N ids, result recording and reviews. The experiment tracker is also tested on its
 * own for in-place result updates and newest-first listing.
 */
package com.mivetix.core.research;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ResearchManagerTest {

    @TempDir
    Path configDir;

    @Test
    void researcherProposesRunsAnExperimentAndRecordsItsResult() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ResearchManager research = core.services().require(ResearchManager.class);
            // The domain is given as "Render" and looked up as "render", so domain matching
            // ignores case; the audio proposal is not returned.
            Proposal proposal = research.submitProposal("Faster chunks", "Cache meshes", "alice", "Render");
            research.submitProposal("Audio", "Spatial sound", "bob", "audio");
            assertEquals("submitted", research.getProposal(proposal.proposalId()).status());
            assertEquals(List.of(proposal), research.getProposalsByDomain("render"));

            // The first experiment in a fresh core gets id exp-1 and starts with a null result.
            ResearchExperiment experiment = research.createExperiment(proposal.proposalId(), "Mesh cache on");
            assertEquals("exp-1", experiment.experimentId());
            assertNull(experiment.result());
            assertTrue(research.recordExperimentResult(experiment.experimentId(), "+12% fps"));
            // Recording a result for an unknown experiment id returns false instead of throwing.
            assertFalse(research.recordExperimentResult("exp-9", "none"));
            // The review returns a record carrying the decision it was given.
            assertEquals("approve", research.submitReview(proposal.proposalId(), "carol", "approve").decision());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void trackerKeepsResultsAndListsTheLatestFirst() throws InterruptedException {
        // A fresh tracker numbers its experiments from exp-1.
        ExperimentTracker tracker = new ExperimentTracker();
        tracker.createExperiment("p", "first");
        // The short sleep gives the two experiments different creation times, so the newest-first
        // order is decided.
        Thread.sleep(2);
        tracker.createExperiment("p", "second");
        // Results are updated in place by experiment id.
        tracker.updateResult("exp-1", "done");

        assertEquals("done", tracker.getExperiment("exp-1").result());
        // With a limit of 1, only the newer exp-2 is returned; both experiments stay listed under
        // proposal p.
        assertEquals("exp-2", tracker.getLatestExperiments(1).get(0).experimentId());
        assertEquals(2, tracker.getProposalExperiments("p").size());
    }
}
