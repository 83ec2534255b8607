/*
 * Counts licensing errors, validation outcomes, grants and revocations in independent atomic
 * counters, and copies the current counts into a LicensingReport on request. Errors are also
 * logged with their code.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class DiagnosticsManager {
    private static final Logger log = LoggerFactory.getLogger(DiagnosticsManager.class);
    private final AtomicLong totalErrors = new AtomicLong();
    private final AtomicLong totalValidations = new AtomicLong();
    private final AtomicLong passedValidations = new AtomicLong();
    private final AtomicLong failedValidations = new AtomicLong();
    private final AtomicLong grants = new AtomicLong();
    private final AtomicLong revocations = new AtomicLong();

    public void recordError(String code, String message) {
        totalErrors.incrementAndGet();
        log.error("Licensing error [{}]: {}", code, message);
    }

    /**
     * Each call raises the total and exactly one of the passed or failed counters, so passed plus
     * failed equals total once concurrent calls have finished.
     */
    public void recordValidation(boolean passed) {
        totalValidations.incrementAndGet();
        if (passed) passedValidations.incrementAndGet();
        else failedValidations.incrementAndGet();
    }

    public void recordGrant() { grants.incrementAndGet(); }
    public void recordRevocation() { revocations.incrementAndGet(); }

    public long totalErrors() { return totalErrors.get(); }
    public long totalValidations() { return totalValidations.get(); }
    public long passedValidations() { return passedValidations.get(); }
    public long failedValidations() { return failedValidations.get(); }
    public long grantsCount() { return grants.get(); }
    public long revocationsCount() { return revocations.get(); }

    public LicensingReport generateReport() {
        // Counters are read one after another, not as one snapshot, so a record made during this
        // call can show in some fields and not in others.
        return new LicensingReport(totalErrors.get(), totalValidations.get(),
                passedValidations.get(), failedValidations.get(),
                grants.get(), revocations.get());
    }
}
