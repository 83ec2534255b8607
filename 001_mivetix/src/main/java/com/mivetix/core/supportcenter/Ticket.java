/*
 * A support ticket with its category, status, assignee and timestamps.
 */
package com.mivetix.core.supportcenter;

public record Ticket(String id, String userId, String subject, String description, String category,
                     String status, String assigneeId, long createdAt, long updatedAt) {}
