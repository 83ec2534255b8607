/*
 * Checks how user reports, interactions, verification and appeals change a user's trust score and
 * risk level. `RunningCore` supplies the running services through `require`. The score and risk
 * level come from both the trust manager and its reputation manager, so a report lowers the score
 * and a positive interaction raises it.
 */
package com.mivetix.core.trust;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TrustManagerTest extends RunningCore {

    @Test
    void reportsRaiseRiskAndLowerTrustVerificationAndAppeals() {
        TrustManager trust = require(TrustManager.class);
        // A user with no history starts at 50 with low risk.
        assertEquals(50, trust.getTrustScore("alex"));
        assertEquals("low", trust.getRiskLevel("alex"));
        for (int i = 0; i < 3; i++) {
            trust.reportUser("reporter" + i, "alex", "griefing");
        }
        assertEquals("medium", trust.getRiskLevel("alex"));
        // Three reports move the risk to medium and take the score from 50 to 35, five points
        // each.
        assertEquals(35, trust.getTrustScore("alex"));
        for (int i = 0; i < 4; i++) {
            trust.getReputationManager().recordPositiveInteraction("alex");
        }
        // Four positive interactions raise the score from 35 to 55, five points each.
        assertEquals(55, trust.getTrustScore("alex"));
        ReputationManager reputation = trust.getReputationManager();
        for (int i = 0; i < 25; i++) {
            if (i < 20) reputation.recordPositiveInteraction("kim");
            else reputation.recordNegativeInteraction("kim");
        }
        // Twenty positive and then five negative interactions on a fresh user give a reputation of
        // 75.
        assertEquals(75, reputation.getReputationScore("kim"));

        assertTrue(trust.verifyUser("alex", "creator"));
        // "Creator" with a capital letter is not accepted, so level names are compared by case.
        assertFalse(trust.verifyUser("sam", "Creator"));
        assertEquals("creator", trust.getVerificationManager().getVerificationLevel("alex"));

        TrustManager.AppealResult appeal = trust.submitAppeal("alex", "the reports were false");
        assertTrue(appeal.success());
        trust.getAppealManager().reviewAppeal(appeal.appealId(), "moderator", true, null);
        assertEquals("approved", trust.getAppealManager().getAppeal(appeal.appealId()).status());
        // An appeal that has been reviewed is no longer listed as pending.
        assertTrue(trust.getAppealManager().pendingAppeals().isEmpty());
    }
}
