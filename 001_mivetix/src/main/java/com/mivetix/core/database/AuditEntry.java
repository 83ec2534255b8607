/*
 * One audit entry: who did which action, details and when.
 */
package com.mivetix.core.database;

public record AuditEntry(String entryId, String userId, String action, String details, long timestamp) {}
