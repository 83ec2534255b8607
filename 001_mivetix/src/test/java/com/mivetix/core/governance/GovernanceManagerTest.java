/*
 * Runs a governance proposal through its whole life on a freshly bootstrapped core: it is created,
 * voted on, commented on, tallied and closed. submitVote returns null when a vote is refused, and
 * closing a proposal both removes it from the active list and stops further votes.
 */
package com.mivetix.core.governance;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GovernanceManagerTest {

    @TempDir
    Path configDir;

    @Test
    void communityVotesOnAProposalUntilVotingCloses() {
        // The config directory property is set before bootstrap, so the core's files go into this
        // test's temporary directory.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            GovernanceManager governance = core.services().require(GovernanceManager.class);
            GovernanceProposal proposal = governance.createProposal("Add maps", "Bundle a map mod", "alice");
            assertEquals(List.of(proposal), governance.getActiveProposals());
            assertNotNull(governance.submitVote(proposal.proposalId(), "bob", true));
            assertNotNull(governance.submitVote(proposal.proposalId(), "carol", true));
            assertNotNull(governance.submitVote(proposal.proposalId(), "dan", false));
            // A voter who has already voted is refused, even when the second vote flips the
            // choice.
            assertNull(governance.submitVote(proposal.proposalId(), "bob", false));
            assertNull(governance.submitVote("gp-9", "erin", true));
            governance.addComment(proposal.proposalId(), "dan", "Too big");

            VoteResults results = governance.getResults(proposal.proposalId());
            // The tally traces as two yes votes and one no, three in all, and a yes share of 2.0 /
            // 3; the comment does not count as a vote.
            assertEquals(new VoteResults(proposal.proposalId(), 2, 1, 3, 2.0 / 3), results);
            assertTrue(governance.closeVoting(proposal.proposalId()));
            // Closing is one-shot, and a second close on the same proposal reports false.
            assertFalse(governance.closeVoting(proposal.proposalId()));
            assertEquals("closed", governance.getProposal(proposal.proposalId()).status());
            assertNull(governance.submitVote(proposal.proposalId(), "erin", true));
            assertTrue(governance.getActiveProposals().isEmpty());
        } finally {
            // The core is shut down in finally, so a failed assertion still releases it.
            core.shutdown();
        }
    }
}
