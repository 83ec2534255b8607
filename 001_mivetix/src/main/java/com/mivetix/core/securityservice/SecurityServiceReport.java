/*
 * Totals of authentication attempts and outcomes, access checks granted or denied, threats and
 * errors.
 */
package com.mivetix.core.securityservice;

public record SecurityServiceReport(long totalAuthAttempts, long successfulAuth, long failedAuth,
                                    long totalAccessChecks, long accessGranted, long accessDenied,
                                    long totalThreats, long errorCount) {
}
