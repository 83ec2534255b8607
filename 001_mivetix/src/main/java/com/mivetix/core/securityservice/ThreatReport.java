package com.mivetix.core.securityservice;

/**
 * A detected threat; status is active or resolved, and resolvedAt is null until it is resolved.
 */
public record ThreatReport(String threatId, String type, String details, String severity, String status,
                           long detectedAt, Long resolvedAt) {
}
