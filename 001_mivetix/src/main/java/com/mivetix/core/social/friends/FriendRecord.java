package com.mivetix.core.social.friends;

import java.time.Instant;

/**
 * One relationship with another user, keyed in the FriendStore by id.
 */
public record FriendRecord(String id, String userId, String displayName, RelationshipStatus status,
                           String nickname, boolean favorite, String note, Instant createdAt,
                           Instant updatedAt) {

    public FriendRecord withStatus(RelationshipStatus status) {
        return new FriendRecord(id, userId, displayName, status, nickname, favorite, note, createdAt, Instant.now());
    }
}
