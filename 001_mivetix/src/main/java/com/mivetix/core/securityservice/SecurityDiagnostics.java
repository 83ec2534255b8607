/*
 * Counts authentication attempts, access checks, threats and errors in separate atomic counters.
 * It hands them out one at a time or bundled in a SecurityServiceReport. Each auth or access
 * record bumps a total and one counter of its success and failure pair. generateReport reads the
 * counters one after another, so a report taken while other threads record can be slightly out of
 * step, e.g. a total one ahead of its success plus failure sum.
 */
package com.mivetix.core.securityservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class SecurityDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(SecurityDiagnostics.class);

    private final AtomicLong totalAuthAttempts = new AtomicLong();
    private final AtomicLong successfulAuth = new AtomicLong();
    private final AtomicLong failedAuth = new AtomicLong();
    private final AtomicLong totalAccessChecks = new AtomicLong();
    private final AtomicLong accessGranted = new AtomicLong();
    private final AtomicLong accessDenied = new AtomicLong();
    private final AtomicLong totalThreats = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordAuthAttempt(boolean success) {
        // Total is incremented before the outcome counter, so a concurrent reader can briefly see
        // the total exceed the success plus failure sum by the number of calls in flight.
        totalAuthAttempts.incrementAndGet();
        if (success) {
            successfulAuth.incrementAndGet();
        } else {
            failedAuth.incrementAndGet();
        }
    }

    public void recordAccessCheck(boolean granted) {
        totalAccessChecks.incrementAndGet();
        if (granted) {
            accessGranted.incrementAndGet();
        } else {
            accessDenied.incrementAndGet();
        }
    }

    public void recordEncryption() {
    }

    public void recordThreatDetected() {
        totalThreats.incrementAndGet();
    }

    /**
     * Besides counting, the source and message go to the error log.
     */
    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalAuthAttempts() {
        return totalAuthAttempts.get();
    }

    public long successfulAuth() {
        return successfulAuth.get();
    }

    public long failedAuth() {
        return failedAuth.get();
    }

    public long totalAccessChecks() {
        return totalAccessChecks.get();
    }

    public long accessGranted() {
        return accessGranted.get();
    }

    public long accessDenied() {
        return accessDenied.get();
    }

    public long totalThreats() {
        return totalThreats.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    public SecurityServiceReport generateReport() {
        // Arguments are positional; their order must match the SecurityServiceReport constructor's
        // parameter order.
        return new SecurityServiceReport(
                totalAuthAttempts(),
                successfulAuth(),
                failedAuth(),
                totalAccessChecks(),
                accessGranted(),
                accessDenied(),
                totalThreats(),
                errorCount()
        );
    }
}
