package com.mivetix.core.trust;

/**
 * Rates how risky a user is from the reports filed against them: each report adds 10, up to 100.
 */
public class RiskAnalysisManager {
    private final ReputationManager reputationManager;

    public RiskAnalysisManager(ReputationManager reputationManager) {
        this.reputationManager = reputationManager;
    }

    public int overallRiskScore(String userId) {
        return Math.min(100, reputationManager.getReportCount(userId) * 10);
    }
}
