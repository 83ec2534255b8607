package com.mivetix.core.security;

/**
 * A security event to be written to the SecurityAuditLog.
 */
public record SecurityEvent(String source, String subject, String description, EventSeverity severity) {

    /** Severities in rising order; the audit log filters by this order. */
    public enum EventSeverity {
        INFO,
        WARNING,
        CRITICAL
    }
}
