/*
 * Aggregate anti-tamper counts: checks, manifest validations and violations by outcome, violations
 * per severity, and errors.
 */
package com.mivetix.core.antitamper;

import java.util.Map;

public record AntiTamperReport(long totalChecks, long passedChecks, long failedChecks, long totalValidations,
                               long validManifests, long invalidManifests, long totalViolations,
                               Map<String, Long> violationsBySeverity, long errorCount) {
}
