/*
 * Keeps one presence record per user in a PresenceStore. Each setter reads the user's current
 * record, builds a changed copy through its with-method and passes it to store.add. setStatus and
 * setActivity create a record when none exists; setVisibility does not. The go-methods are
 * fixed-status shortcuts over setStatus.
 */
package com.mivetix.core.social.presence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;

public class PresenceManager {

    private static final Logger log = LoggerFactory.getLogger(PresenceManager.class);

    private final PresenceStore store;

    public PresenceManager(PresenceStore store) {
        this.store = store;
    }

    public void setStatus(String userId, PresenceStatus status) {
        // A new record starts with visibility EVERYONE, a null activity, nulls in the other two
        // slots and the current time.
        store.get(userId).ifPresentOrElse(
            r -> store.add(r.withStatus(status)),
            () -> store.add(new PresenceRecord(userId, status, null, VisibilityPolicy.EVERYONE, null, null, Instant.now()))
        );
        log.info("Presence updated for {}: {}", userId, status);
    }

    public void setActivity(String userId, ActivityDescriptor activity) {
        // With no existing record the user is created with status ONLINE, so setting an activity
        // also fixes the status.
        store.get(userId).ifPresentOrElse(
            r -> store.add(r.withActivity(activity)),
            () -> store.add(new PresenceRecord(userId, PresenceStatus.ONLINE, activity, VisibilityPolicy.EVERYONE, null, null, Instant.now()))
        );
        log.info("Activity set for {}: {}", userId, activity);
    }

    public void setVisibility(String userId, VisibilityPolicy policy) {
        // A user without a record is left untouched and nothing is logged.
        store.get(userId).ifPresent(r -> {
            store.add(r.withVisibility(policy));
            log.info("Visibility updated for {}", userId);
        });
    }

    public void goOnline(String userId) {
        setStatus(userId, PresenceStatus.ONLINE);
    }

    public void goAway(String userId) {
        setStatus(userId, PresenceStatus.AWAY);
    }

    public void goBusy(String userId) {
        setStatus(userId, PresenceStatus.BUSY);
    }

    public void goInvisible(String userId) {
        setStatus(userId, PresenceStatus.INVISIBLE);
    }

    public void goOffline(String userId) {
        setStatus(userId, PresenceStatus.OFFLINE);
    }

    public PresenceRecord getPresence(String userId) {
        // Returns null, not an empty Optional, when the user has no record.
        return store.get(userId).orElse(null);
    }

    public boolean isOnline(String userId) {
        // Answers from the store's own check rather than from a record's status field.
        return store.isOnline(userId);
    }
}
