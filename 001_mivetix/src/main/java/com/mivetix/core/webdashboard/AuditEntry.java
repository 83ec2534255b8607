/*
 * One audited action name with the time it happened.
 */
package com.mivetix.core.webdashboard;

public record AuditEntry(String action, long timestamp) {}
