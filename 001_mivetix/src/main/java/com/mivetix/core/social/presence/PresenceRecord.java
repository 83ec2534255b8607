/*
 * An immutable snapshot of one user's presence: status, activity, visibility, custom message,
 * server and the time it last changed.
 */
package com.mivetix.core.social.presence;

import java.time.Instant;

/**
 * Each with-method returns a copy with that field replaced and updatedAt set to now.
 */
public record PresenceRecord(String userId, PresenceStatus status, ActivityDescriptor activity,
                             VisibilityPolicy visibility, String customMessage, String server,
                             Instant updatedAt) {

    public PresenceRecord withStatus(PresenceStatus status) {
        // The copy takes effect only once passed to PresenceStore.add, which replaces the user's
        // previous record. customMessage and server have no with-method and carry over unchanged.
        return new PresenceRecord(userId, status, activity, visibility, customMessage, server, Instant.now());
    }

    public PresenceRecord withActivity(ActivityDescriptor activity) {
        return new PresenceRecord(userId, status, activity, visibility, customMessage, server, Instant.now());
    }

    public PresenceRecord withVisibility(VisibilityPolicy visibility) {
        return new PresenceRecord(userId, status, activity, visibility, customMessage, server, Instant.now());
    }
}
