/*
 * Keeps each user's consent flag per purpose in memory, plus an append-only log of changes.
 * setConsent and revokeAll are the only writers: both change the nested map and append ConsentLog
 * entries, which getConsentHistory filters by user. An unknown user or purpose reads as not
 * consented.
 */
package com.mivetix.core.privacy;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsentManager {

    private static final Logger log = LoggerFactory.getLogger(ConsentManager.class);

    /**
     * Maps a user id to a map from purpose to granted flag. setConsent creates the inner map on
     * first use, and revokeAll removes it whole.
     */
    private final Map<String, Map<String, Boolean>> consents = new ConcurrentHashMap<>();
    private final List<ConsentLog> history = new CopyOnWriteArrayList<>();

    public void setConsent(String userId, String purpose, boolean granted) {
        consents.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(purpose, granted);
        history.add(new ConsentLog(userId, purpose, granted, System.currentTimeMillis()));
        log.info("Consent {} for user {} purpose {}", granted ? "granted" : "revoked", userId, purpose);
    }

    public boolean hasConsent(String userId, String purpose) {
        Map<String, Boolean> userConsents = consents.get(userId);
        return userConsents != null && userConsents.getOrDefault(purpose, false);
    }

    public Map<String, Boolean> getAllConsents(String userId) {
        Map<String, Boolean> userConsents = consents.get(userId);
        // Returns an immutable snapshot, so later changes don't show through and callers can't
        // modify it.
        return userConsents != null ? Map.copyOf(userConsents) : Map.of();
    }

    public void revokeAll(String userId) {
        Map<String, Boolean> userConsents = consents.remove(userId);
        if (userConsents != null) {
            // Only granted purposes get a revocation entry, so revoking {ads=true, mail=false}
            // appends one entry, for ads.
            userConsents.forEach((purpose, granted) -> {
                if (granted) {
                    history.add(new ConsentLog(userId, purpose, false, System.currentTimeMillis()));
                }
            });
            log.info("All consents revoked for user {}", userId);
        }
    }

    public List<ConsentLog> getConsentHistory(String userId) {
        var result = new ArrayList<ConsentLog>();
        // Scans the full history on each call. Copy-on-write iteration reads a snapshot, so writes
        // made meanwhile are not seen.
        for (var entry : history) {
            if (entry.userId().equals(userId)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Users cleared by revokeAll have no inner map and so no longer count.
     */
    public int consentingUsers(String purpose) {
        return (int) consents.values().stream()
                .filter(c -> c.getOrDefault(purpose, false))
                .count();
    }
}
