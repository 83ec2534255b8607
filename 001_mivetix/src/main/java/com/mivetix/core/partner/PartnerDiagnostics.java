/*
 * Counts partner-program events and errors with atomic counters that PartnerProgramManager
 * increments, and logs each error with its source. generateReport reads the four counters one
 * after another, so under concurrent updates it is not an atomic snapshot.
 */
package com.mivetix.core.partner;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class PartnerDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(PartnerDiagnostics.class);
    private final AtomicLong applicationCount = new AtomicLong();
    private final AtomicLong approvedCount = new AtomicLong();
    private final AtomicLong contractSignedCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordApplication() { applicationCount.incrementAndGet(); }
    public void recordPartnerApproved() { approvedCount.incrementAndGet(); }
    public void recordContractSigned() { contractSignedCount.incrementAndGet(); }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Partner error from {}: {}", source, message);
    }

    public long totalApplications() { return applicationCount.get(); }
    /**
     * Counts approval calls, so approving the same partner twice adds two.
     */
    public long totalPartners() { return approvedCount.get(); }
    public long totalContracts() { return contractSignedCount.get(); }
    public long errorCount() { return errorCount.get(); }

    public PartnerReport generateReport() {
        // The arguments are passed in this order: applications, approvals, signed contracts,
        // errors.
        return new PartnerReport(applicationCount.get(), approvedCount.get(),
                contractSignedCount.get(), errorCount.get());
    }
}
