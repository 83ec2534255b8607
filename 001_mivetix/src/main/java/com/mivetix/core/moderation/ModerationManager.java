package com.mivetix.core.moderation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

/** Main orchestrator for moderation operations. */
public class ModerationManager {
    private static final Logger log = LoggerFactory.getLogger(ModerationManager.class);
    private final CaseManager caseManager;
    private final ReportManager reportManager;
    private final EnforcementManager enforcementManager;
    private final AppealManager appealManager;
    private final ModerationDiagnostics diagnostics;

    public ModerationManager(CaseManager caseManager, ReportManager reportManager,
            EnforcementManager enforcementManager, AppealManager appealManager,
            ModerationDiagnostics diagnostics) {
        this.caseManager = caseManager;
        this.reportManager = reportManager;
        this.enforcementManager = enforcementManager;
        this.appealManager = appealManager;
        this.diagnostics = diagnostics;
    }

    /** Submits a report and creates a case. */
    public void submitReport(Report report) {
        // The report is stored before its case is created, and diagnostics run only after both
        // succeed.
        reportManager.submitReport(report);
        ModerationCase mc = caseManager.createCase(report);
        diagnostics.recordReport();
        // createCase always produces status OPEN, so this records OPEN.
        diagnostics.recordCase(mc.status());
        log.info("Report {} submitted, case {} created", report.id(), mc.id());
    }

    /** Assigns a case to a moderator. */
    public void assignCase(String caseId, String moderatorId) {
        caseManager.assign(caseId, moderatorId);
        caseManager.updateStatus(caseId, "UNDER_REVIEW");
    }

    /** Takes an action on a case. */
    public EnforcementAction takeAction(String caseId, String action, String reason) {
        // Actions taken through this path always carry the duration INDEFINITE.
        EnforcementAction ea = enforcementManager.takeAction(caseId, action, reason, "INDEFINITE");
        diagnostics.recordAction(action);
        // The action settles the case
        caseManager.updateStatus(caseId, "RESOLVED");
        return ea;
    }

    /** Submits an appeal. */
    public Appeal submitAppeal(String caseId, String reason) {
        caseManager.updateStatus(caseId, "APPEALED");
        // The appeal is the reported user's, the target of the report the case was opened from.
        ModerationCase mc = caseManager.getCase(caseId);
        Report report = mc != null ? reportManager.getReport(mc.reportId()) : null;
        return appealManager.submitAppeal(caseId, report != null ? report.targetId() : "", reason);
    }

    /** Gets a case by ID. */
    public ModerationCase getCase(String caseId) { return caseManager.getCase(caseId); }

    /** Returns pending (open) cases. */
    public List<ModerationCase> getPendingCases() { return caseManager.getCasesByStatus("OPEN"); }

    /** Returns reports by user. */
    public List<Report> getUserReports(String userId) {
        // Matches reports the user filed, not reports filed against them.
        return reportManager.getReportsByReporter(userId);
    }

    /** Returns case statistics. */
    public CaseStats getCaseStats() {
        // Each count is a separate scan of the cases. The total includes statuses outside these
        // four, so it can exceed their sum, and concurrent updates can make the counts disagree.
        int total = caseManager.caseCount();
        int open = caseManager.getCasesByStatus("OPEN").size();
        int underReview = caseManager.getCasesByStatus("UNDER_REVIEW").size();
        int resolved = caseManager.getCasesByStatus("RESOLVED").size();
        int appealed = caseManager.getCasesByStatus("APPEALED").size();
        return new CaseStats(total, open, underReview, resolved, appealed);
    }
}
