/*
 * Organization, policy, device, deployment and error totals, and the instant generated.
 */
package com.mivetix.core.enterpriseedition;

import java.time.Instant;

public record EnterpriseReport(int totalOrganizations, int totalPolicies, int totalDevices, int totalDeployments,
                               int errorCount, Instant generatedAt) {}
