/*
 * Records user verifications in memory. Each successful email, identity or creator check replaces
 * the user's current status in one map and appends the same record to that user's history list.
 * Lookups read the current status, so the latest verification of any kind sets the reported level;
 * a later email check replaces an earlier identity one. Revoking drops only the current status,
 * and history keeps every record appended to it.
 */
package com.mivetix.core.trust;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerificationManager {

    private static final Logger log = LoggerFactory.getLogger(VerificationManager.class);

    /**
     * verifiedAt is epoch milliseconds from System.currentTimeMillis; only identity verification
     * sets documentId.
     */
    public record VerificationStatus(String userId, String level, boolean verified, long verifiedAt, String documentId) {}

    /**
     * Current status per user id; each put replaces the previous status whatever its level.
     */
    private final ConcurrentHashMap<String, VerificationStatus> verifications = new ConcurrentHashMap<>();
    /**
     * Per-user lists that are only ever appended to; a CopyOnWriteArrayList lets
     * getVerificationHistory copy a list while other threads append to it.
     */
    private final ConcurrentHashMap<String, List<VerificationStatus>> history = new ConcurrentHashMap<>();

    public boolean verifyEmail(String userId, String code) {
        if (userId == null || code == null) return false;
        // Any code other than the expected value leaves all state unchanged and returns false.
        if (!"verify".equals(code)) return false;

        VerificationStatus status = new VerificationStatus(userId, "email", true, System.currentTimeMillis(), null);
        verifications.put(userId, status);
        history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(status);
        log.debug("Email verified for user: {}", userId);
        return true;
    }

    public VerificationStatus verifyIdentity(String userId, String documentId) {
        // On null input nothing is stored, and the returned status has verified false, a null
        // level and verifiedAt 0. Callers must therefore check verified(), not test for null.
        if (userId == null || documentId == null) {
            return new VerificationStatus(userId, null, false, 0L, documentId);
        }

        VerificationStatus status = new VerificationStatus(userId, "identity", true, System.currentTimeMillis(), documentId);
        verifications.put(userId, status);
        history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(status);
        log.debug("Identity verified for user: {} with document: {}", userId, documentId);
        return status;
    }

    public boolean verifyCreator(String userId) {
        if (userId == null) return false;

        VerificationStatus status = new VerificationStatus(userId, "creator", true, System.currentTimeMillis(), null);
        verifications.put(userId, status);
        history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(status);
        log.debug("Creator verified for user: {}", userId);
        return true;
    }

    /**
     * Returns the level of the most recent verification, or "none" for a null or unknown user.
     * After revokeVerification it returns "none" again even though history remains.
     */
    public String getVerificationLevel(String userId) {
        if (userId == null) return "none";
        VerificationStatus status = verifications.get(userId);
        if (status == null) return "none";
        return status.level();
    }

    public boolean revokeVerification(String userId) {
        if (userId == null) return false;
        VerificationStatus existing = verifications.remove(userId);
        if (existing != null) {
            log.debug("Verification revoked for user: {}", userId);
            return true;
        }
        return false;
    }

    public boolean isVerified(String userId) {
        if (userId == null) return false;
        VerificationStatus status = verifications.get(userId);
        // Every status this class stores has verified true, so in practice this is true whenever a
        // current status exists.
        return status != null && status.verified();
    }

    public List<VerificationStatus> getVerificationHistory(String userId) {
        if (userId == null) return List.of();
        List<VerificationStatus> hist = history.get(userId);
        // Returns a copy so callers cannot change the stored history; an unknown user gets an
        // immutable empty list.
        return hist != null ? new ArrayList<>(hist) : List.of();
    }
}
