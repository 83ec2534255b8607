/*
 * Tenant, backup, deployment and error totals plus a named summary of counts.
 */
package com.mivetix.core.dedicatedcloud;

import java.util.Map;

public record CloudReport(long totalTenants, long totalBackups, long totalDeployments, long errorCount,
                          Map<String, Long> summary) {}
