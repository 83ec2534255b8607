/*
 * Stores appeals in memory under random ids and keeps each user's appeal ids in submission order.
 * Appeals are immutable records, so reviewing or resolving replaces the stored record with a copy
 * that has a new status and resolution but the same id, user, type, reason and creation time.
 * Status starts as "pending" and becomes "approved", "rejected" or "resolved", and only pending
 * appeals are listed by pendingAppeals.
 */
package com.mivetix.core.trust;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Manages appeals for trust and safety decisions
 */
public class AppealManager {
    private static final Logger log = LoggerFactory.getLogger(AppealManager.class);

    public record Appeal(String id, String userId, String type, String reason,
                          String status, String resolution, long createdAt) {}

    private final ConcurrentHashMap<String, Appeal> appeals = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<String>> userAppeals = new ConcurrentHashMap<>();

    public Appeal submitAppeal(String userId, String type, String reason) {
        if (userId == null || type == null || reason == null) {
            log.warn("Cannot submit appeal with null fields");
            return null;
        }
        String id = UUID.randomUUID().toString();
        Appeal appeal = new Appeal(id, userId, type, reason, "pending", null, System.currentTimeMillis());
        appeals.put(id, appeal);
        // A copy-on-write list lets getUserAppeals stream a user's ids while new ones are being
        // added.
        userAppeals.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(id);
        log.debug("Appeal {} submitted by user {}", id, userId);
        return appeal;
    }

    public Appeal getAppeal(String appealId) {
        if (appealId == null) return null;
        return appeals.get(appealId);
    }

    /**
     * The reviewer id must be non-null but is only logged, not stored in the appeal. The current
     * status is not checked, so a later review overwrites an earlier outcome.
     */
    public void reviewAppeal(String appealId, String reviewerId, boolean approved, String notes) {
        if (appealId == null || reviewerId == null) return;
        Appeal existing = appeals.get(appealId);
        if (existing == null) return;
        String newStatus = approved ? "approved" : "rejected";
        // Notes, when given, become the resolution. Without notes an approval reads "Approved" and
        // a rejection reads "Rejected".
        String resolution = notes != null ? notes : (approved ? "Approved" : "Rejected");
        Appeal updated = new Appeal(existing.id(), existing.userId(), existing.type(),
                existing.reason(), newStatus, resolution, existing.createdAt());
        appeals.put(appealId, updated);
        log.debug("Appeal {} reviewed by {}: {}", appealId, reviewerId, newStatus);
    }

    public List<Appeal> getUserAppeals(String userId) {
        if (userId == null) return List.of();
        List<String> ids = userAppeals.get(userId);
        if (ids == null) return List.of();
        // Ids are mapped back to the current records, so the list reflects later reviews and
        // resolutions, in submission order.
        return ids.stream()
                .map(appeals::get)
                .collect(Collectors.toList());
    }

    /**
     * This scans every stored appeal. The order of the result follows the map's iteration and is
     * unspecified.
     */
    public List<Appeal> pendingAppeals() {
        return appeals.values().stream()
                .filter(a -> "pending".equals(a.status()))
                .collect(Collectors.toList());
    }

    public void resolveAppeal(String appealId, String resolution) {
        if (appealId == null || resolution == null) return;
        Appeal existing = appeals.get(appealId);
        if (existing == null) return;
        Appeal updated = new Appeal(existing.id(), existing.userId(), existing.type(),
                existing.reason(), "resolved", resolution, existing.createdAt());
        appeals.put(appealId, updated);
        log.debug("Appeal {} resolved: {}", appealId, resolution);
    }

    /**
     * Appeals of every status are counted, not just pending ones.
     */
    public int appealCount() {
        return appeals.size();
    }
}
