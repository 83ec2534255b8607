package com.mivetix.core.moderation;

/** A moderation case opened from a report; moderatorId is null until assigned. */
public record ModerationCase(String id, String reportId, String status, String moderatorId, long createdAt,
                             long updatedAt) {
}
