/*
 * Combines four trust collaborators supplied by the caller. It derives a trust score from
 * reputation and risk, maps risk to a level, routes verification by level name, and forwards
 * reports and appeals. The getters return the same instances this class uses, so changes made
 * through them show up in the scores computed here. Null arguments give fixed fallback results
 * without calling any collaborator.
 */
package com.mivetix.core.trust;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Main orchestrator for trust and safety features
 */
public class TrustManager {
    private static final Logger log = LoggerFactory.getLogger(TrustManager.class);

    /**
     * On failure, success is false, appealId is null and the message gives the reason.
     */
    public record AppealResult(boolean success, String appealId, String message) {}

    private final VerificationManager verificationManager;
    private final ReputationManager reputationManager;
    private final RiskAnalysisManager riskAnalysisManager;
    private final AppealManager appealManager;

    public TrustManager(VerificationManager verificationManager,
                         ReputationManager reputationManager,
                         RiskAnalysisManager riskAnalysisManager,
                         AppealManager appealManager) {
        this.verificationManager = verificationManager;
        this.reputationManager = reputationManager;
        this.riskAnalysisManager = riskAnalysisManager;
        this.appealManager = appealManager;
    }

    public VerificationManager getVerificationManager() {
        return verificationManager;
    }

    public ReputationManager getReputationManager() {
        return reputationManager;
    }

    public RiskAnalysisManager getRiskAnalysisManager() {
        return riskAnalysisManager;
    }

    public AppealManager getAppealManager() {
        return appealManager;
    }

    public int getTrustScore(String userId) {
        if (userId == null) return 0;
        int repScore = reputationManager.getReputationScore(userId);
        int riskScore = riskAnalysisManager.overallRiskScore(userId);
        // Trust score is reputation minus half risk, clamped to 0-100
        int trust = repScore - (riskScore / 2);
        // Reputation 10 with risk 60 gives -20, which is clamped to 0.
        return Math.max(0, Math.min(100, trust));
    }

    public String getRiskLevel(String userId) {
        if (userId == null) return "unknown";
        int riskScore = riskAnalysisManager.overallRiskScore(userId);
        // Thresholds: 70 and above is critical, 40–69 high, 20–39 medium, and below 20 low.
        if (riskScore >= 70) return "critical";
        if (riskScore >= 40) return "high";
        if (riskScore >= 20) return "medium";
        return "low";
    }

    public boolean verifyUser(String userId, String level) {
        if (userId == null || level == null) return false;
        // Level names match exactly and are case-sensitive. Any other string returns false without
        // calling verification. The email check passes the fixed string "verify", and the identity
        // check passes "doc-" plus the user id and reads verified() from the result.
        boolean result = switch (level) {
            case "email" -> verificationManager.verifyEmail(userId, "verify");
            case "creator" -> verificationManager.verifyCreator(userId);
            case "identity" -> verificationManager.verifyIdentity(userId, "doc-" + userId).verified();
            default -> false;
        };
        if (result) {
            verificationManager.getVerificationHistory(userId);
            log.info("User {} verified at level {}", userId, level);
        }
        return result;
    }

    public void reportUser(String reporterId, String reportedId, String reason) {
        if (reporterId == null || reportedId == null || reason == null) {
            log.warn("Cannot report with null fields");
            return;
        }
        // The created report record is dropped, so the caller gets no report id.
        reputationManager.addReport(reporterId, reportedId, reason);
        log.info("User {} reported by {} for: {}", reportedId, reporterId, reason);
    }

    public AppealResult submitAppeal(String userId, String reason) {
        if (userId == null || reason == null) {
            return new AppealResult(false, null, "User ID and reason required");
        }
        // Appeals raised through this method always have the type "general".
        AppealManager.Appeal appeal = appealManager.submitAppeal(userId, "general", reason);
        if (appeal == null) {
            return new AppealResult(false, null, "Failed to submit appeal");
        }
        log.info("Appeal submitted by user {}: {}", userId, reason);
        return new AppealResult(true, appeal.id(), "Appeal submitted");
    }
}
