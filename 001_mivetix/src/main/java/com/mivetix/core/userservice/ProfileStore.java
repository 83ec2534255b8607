/*
 * Stores user profiles by user id and keeps a secondary index from lowercased email to user id, so
 * a profile can be found by email whatever its case. save inserts only new ids, update replaces
 * existing ones and moves the index entry when the email changes, and delete removes both. A
 * counter tracks profiles inserted minus profiles deleted.
 */
package com.mivetix.core.userservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileStore {

    private static final Logger log = LoggerFactory.getLogger(ProfileStore.class);

    private final ConcurrentMap<String, UserProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Example: saving with "A@x" and looking up "a@X" both use the key "a@x".
     */
    private final ConcurrentMap<String, String> emailIndex = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public boolean save(UserProfile profile) {
        if (profile == null || profile.userId() == null) {
            return false;
        }

        // An existing id is never overwritten here; callers must use update for that.
        if (profiles.putIfAbsent(profile.userId(), profile) == null) {
            counter.incrementAndGet();
            if (profile.email() != null) {
                // If another profile already has this email, its index entry is replaced, and
                // findByEmail then returns the newer profile.
                emailIndex.put(profile.email().toLowerCase(), profile.userId());
            }
            log.info("Profile saved: {}", profile.userId());
            return true;
        }
        return false;
    }

    public UserProfile findById(String userId) {
        if (userId == null) {
            return null;
        }
        return profiles.get(userId);
    }

    public UserProfile findByEmail(String email) {
        if (email == null) {
            return null;
        }

        String userId = emailIndex.get(email.toLowerCase());
        return userId != null ? profiles.get(userId) : null;
    }

    public boolean update(String userId, UserProfile profile) {
        if (userId == null || profile == null) {
            return false;
        }

        // replace acts only when the id is already present, so update never creates a profile or
        // changes the counter.
        UserProfile existing = profiles.replace(userId, profile);
        if (existing == null) {
            return false;
        }

        // The comparison is case-sensitive. Changing "A@x" to "a@x" removes and then re-adds the
        // same key, which ends up pointing at userId.
        if (!Objects.equals(existing.email(), profile.email())) {
            if (existing.email() != null) {
                emailIndex.remove(existing.email().toLowerCase());
            }
            if (profile.email() != null) {
                emailIndex.put(profile.email().toLowerCase(), userId);
            }
        }

        log.info("Profile updated: {}", userId);
        return true;
    }

    public boolean delete(String userId) {
        if (userId == null) {
            return false;
        }

        UserProfile removed = profiles.remove(userId);
        if (removed != null) {
            counter.decrementAndGet();
            if (removed.email() != null) {
                emailIndex.remove(removed.email().toLowerCase());
            }
            log.info("Profile deleted: {}", userId);
            return true;
        }
        return false;
    }

    public boolean exists(String userId) {
        if (userId == null) {
            return false;
        }
        return profiles.containsKey(userId);
    }

    public int count() {
        return counter.get();
    }
}
