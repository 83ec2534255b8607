/*
 * Keeps five independent atomic counters for trust events: verifications, risk assessments,
 * reports, appeals and errors. It also copies them into a TrustReport record on request. The type
 * and level arguments only go to the debug log and are not counted separately. Counters only rise
 * and are never reset.
 */
package com.mivetix.core.trust;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostics for trust system
 */
public class TrustDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(TrustDiagnostics.class);

    /**
     * The component order matches the arguments that generateReport passes, so keep the two in
     * step when adding a counter.
     */
    public record TrustReport(long totalVerifications, long totalRiskAssessments,
                               long totalReports, long totalAppeals, long errorCount) {}

    private final AtomicLong verifications = new AtomicLong();
    private final AtomicLong riskAssessments = new AtomicLong();
    private final AtomicLong reports = new AtomicLong();
    private final AtomicLong appeals = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordVerification(String type) {
        verifications.incrementAndGet();
        log.debug("Verification recorded: {}", type);
    }

    public void recordRiskAssessment(String level) {
        riskAssessments.incrementAndGet();
        log.debug("Risk assessment recorded: {}", level);
    }

    public void recordReport() {
        reports.incrementAndGet();
    }

    public void recordAppeal() {
        appeals.incrementAndGet();
    }

    /**
     * Besides counting, each error is logged at error level with its source and message.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalVerifications() {
        return verifications.get();
    }

    public long totalRiskAssessments() {
        return riskAssessments.get();
    }

    public long totalReports() {
        return reports.get();
    }

    public long totalAppeals() {
        return appeals.get();
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * Each counter is read separately, so concurrent recording can leave the report's figures
     * taken at slightly different moments.
     */
    public TrustReport generateReport() {
        return new TrustReport(verifications.get(), riskAssessments.get(),
                reports.get(), appeals.get(), errors.get());
    }
}
