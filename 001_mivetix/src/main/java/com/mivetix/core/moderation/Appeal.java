package com.mivetix.core.moderation;

/** An appeal against a moderation case; its status is PENDING until reviewed, then the decision. */
public record Appeal(String id, String caseId, String userId, String reason, String status, String decision,
                     long createdAt) {
}
