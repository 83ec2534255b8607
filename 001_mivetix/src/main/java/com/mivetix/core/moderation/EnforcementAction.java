package com.mivetix.core.moderation;

/** An action taken on a case; status is ACTIVE until revoked. */
public record EnforcementAction(String id, String caseId, String action, String reason, String duration,
                                String status, long takenAt) {
}
