/*
 * Walks a moderation case from reports through review, enforcement and appeal. The manager comes
 * from the running core that RunningCore provides to subclasses through require.
 */
package com.mivetix.core.moderation;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModerationManagerTest extends RunningCore {

    @Test
    void aCaseIsOpenedReviewedEnforcedAndAppealed() {
        ModerationManager moderation = require(ModerationManager.class);
        // Both reports name the same reported user. The lookup by the first reporter finds one
        // report, and the appeal below is filed under the reported user.
        moderation.submitReport(new Report("r1", "alex", "sam"));
        moderation.submitReport(new Report("r2", "kim", "sam"));
        assertEquals(2, moderation.getPendingCases().size());
        assertEquals(1, moderation.getUserReports("alex").size());

        moderation.assignCase("r1", "mod-1");
        assertEquals("UNDER_REVIEW", moderation.getCase("r1").status());
        assertEquals("mod-1", moderation.getCase("r1").moderatorId());
        // Assigning a case moves it to UNDER_REVIEW and out of the pending list.
        assertEquals(1, moderation.getPendingCases().size());

        EnforcementAction ban = moderation.takeAction("r1", "TEMP_BAN", "griefing");
        assertEquals("ACTIVE", ban.status());
        // Taking action resolves the case and starts the ban as ACTIVE.
        assertEquals("RESOLVED", moderation.getCase("r1").status());
        assertEquals(new CaseStats(2, 1, 0, 1, 0), moderation.getCaseStats());

        Appeal appeal = moderation.submitAppeal("r1", "it was not me");
        assertEquals(List.of("PENDING", "sam"), List.of(appeal.status(), appeal.userId()));
        // Filing the appeal moves one count from the fourth stats field to the fifth.
        assertEquals(new CaseStats(2, 1, 0, 0, 1), moderation.getCaseStats());
    }
}
