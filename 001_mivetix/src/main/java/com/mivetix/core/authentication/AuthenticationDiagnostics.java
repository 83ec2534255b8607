/*
 * Counts authentication outcomes in thread-safe counters and logs each login result and error.
 * AuthenticationManager calls the record methods as logins and MFA checks happen, and the getters
 * or generateReport read the totals back. Each counter is a separate AtomicLong, so updates never
 * block, but nothing ties the counters together into one consistent set.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class AuthenticationDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationDiagnostics.class);

    /**
     * Bumped on every recorded login, successful or not, so once updates settle it equals
     * successfulLogins plus failedLogins.
     */
    private final AtomicLong loginAttempts = new AtomicLong();
    private final AtomicLong successfulLogins = new AtomicLong();
    private final AtomicLong failedLogins = new AtomicLong();
    private final AtomicLong mfaRequests = new AtomicLong();
    private final AtomicLong mfaSuccesses = new AtomicLong();
    private final AtomicLong mfaFailures = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    /**
     * Exactly one of the two outcome counters grows along with the attempt counter; failures log
     * at warn level, while successes log at debug level.
     */
    public void recordLoginAttempt(String provider, boolean success) {
        loginAttempts.incrementAndGet();
        if (success) {
            successfulLogins.incrementAndGet();
            log.debug("Successful login via provider: {}", provider);
        } else {
            failedLogins.incrementAndGet();
            log.warn("Failed login via provider: {}", provider);
        }
    }

    /**
     * Only logs; no counter tracks logouts, so the report has no logout total.
     */
    public void recordLogout(String sessionId) {
        log.debug("Logout recorded for session: {}", sessionId);
    }

    public void recordMfaRequest() {
        mfaRequests.incrementAndGet();
    }

    public void recordMfaSuccess() {
        mfaSuccesses.incrementAndGet();
    }

    public void recordMfaFailure() {
        mfaFailures.incrementAndGet();
    }

    /**
     * Counts the error and logs the source and message at error level.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalLoginAttempts() {
        return loginAttempts.get();
    }

    public long successfulLogins() {
        return successfulLogins.get();
    }

    public long failedLogins() {
        return failedLogins.get();
    }

    public long mfaRequests() {
        return mfaRequests.get();
    }

    public long mfaSuccesses() {
        return mfaSuccesses.get();
    }

    public long mfaFailures() {
        return mfaFailures.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public record AuthReport(
            long totalLoginAttempts,
            long successfulLogins,
            long failedLogins,
            long mfaRequests,
            long mfaSuccesses,
            long mfaFailures,
            long errorCount
    ) {}

    /**
     * Each field is read on its own, so a report taken while other threads record may mix moments,
     * e.g. attempts already at 11 while successes and failures still sum to 10.
     */
    public AuthReport generateReport() {
        return new AuthReport(
                loginAttempts.get(),
                successfulLogins.get(),
                failedLogins.get(),
                mfaRequests.get(),
                mfaSuccesses.get(),
                mfaFailures.get(),
                errors.get()
        );
    }
}
