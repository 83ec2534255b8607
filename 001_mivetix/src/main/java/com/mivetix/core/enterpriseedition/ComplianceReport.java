/*
 * An organization's policy check: totals, compliant and violating counts, per-policy results,
 * generation instant.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;
import java.util.List;

public record ComplianceReport(String organizationId, int totalPolicies, int compliantPolicies,
                               int violatingPolicies, List<PolicyResult> results, Instant generatedAt) {}
