/*
 * Keeps friend relationships in a FriendStore, one record per other user, and moves each record
 * between statuses. A request creates a PENDING_OUTGOING record; accepting stores a FRIEND copy,
 * while declining or removing deletes the record by relationship id.
 */
package com.mivetix.core.social.friends;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.UUID;

public class FriendRequestManager {

    private static final Logger log = LoggerFactory.getLogger(FriendRequestManager.class);

    private final FriendStore store;

    public FriendRequestManager(FriendStore store) {
        this.store = store;
    }

    public FriendRecord sendRequest(String userId, String displayName) {
        // Any existing record for the user, whatever its status, blocks a new request, and null is
        // returned instead of a record.
        if (store.findByUser(userId).isPresent()) {
            log.warn("Already has relationship with: {}", userId);
            return null;
        }
        var record = new FriendRecord(UUID.randomUUID().toString(), userId, displayName,
                RelationshipStatus.PENDING_OUTGOING, "", false, "", Instant.now(), Instant.now());
        store.add(record);
        log.info("Friend request sent to: {}", displayName);
        return record;
    }

    public void acceptRequest(String relationshipId) {
        store.get(relationshipId).ifPresent(r -> {
            store.add(r.withStatus(RelationshipStatus.FRIEND));
            log.info("Friend request accepted: {}", r.displayName());
        });
    }

    public void declineRequest(String relationshipId) {
        store.remove(relationshipId);
        log.info("Friend request declined");
    }

    public void removeFriend(String relationshipId) {
        store.remove(relationshipId);
        log.info("Friend removed");
    }

    public void blockUser(String userId) {
        // Only a user with an existing record is blocked; with none, nothing is stored although
        // the block is still logged.
        store.findByUser(userId).ifPresent(r -> {
            store.add(r.withStatus(RelationshipStatus.BLOCKED));
        });
        log.info("User blocked: {}", userId);
    }
}
