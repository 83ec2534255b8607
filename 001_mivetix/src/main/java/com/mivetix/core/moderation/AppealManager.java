package com.mivetix.core.moderation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Manages moderation appeals. */
public class AppealManager {
    private static final Logger log = LoggerFactory.getLogger(AppealManager.class);
    private final Map<String, Appeal> appeals = new ConcurrentHashMap<>();
    private final Map<String, String> reviewNotes = new ConcurrentHashMap<>();

    /** Submits a new appeal for a case, by the user it was opened against. */
    public Appeal submitAppeal(String caseId, String userId, String reason) {
        // Appeals are keyed by case id, so a second appeal for the same case replaces the first.
        Appeal appeal = new Appeal(caseId, caseId, userId, reason, "PENDING", "", System.currentTimeMillis());
        appeals.put(caseId, appeal);
        log.info("Appeal {} submitted for case {}", caseId, caseId);
        return appeal;
    }

    /** Gets appeal by ID. */
    public Appeal getAppeal(String appealId) { return appeals.get(appealId); }

    /** Reviews an appeal with a decision. */
    public boolean reviewAppeal(String appealId, String decision, String notes) {
        Appeal existing = appeals.get(appealId);
        if (existing != null) {
            // Appeals are replaced, not mutated. Case id, user, reason and creation time carry
            // over from the existing appeal.
            appeals.put(appealId, new Appeal(appealId, existing.caseId(), existing.userId(), existing.reason(), decision, decision, existing.createdAt()));
            // Null notes keep any earlier notes for this appeal.
            if (notes != null) reviewNotes.put(appealId, notes);
            log.info("Appeal {} reviewed: {}", appealId, decision);
            return true;
        }
        return false;
    }

    /** Returns appeals for a user. */
    public List<Appeal> getAppealsByUser(String userId) {
        // Returns a new list on each call, in no particular order.
        return appeals.values().stream().filter(a -> a.userId().equals(userId)).collect(Collectors.toList());
    }

    /** Returns total appeal count. */
    public int appealCount() { return appeals.size(); }
}
