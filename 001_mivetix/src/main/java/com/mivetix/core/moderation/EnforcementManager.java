/*
 * Records enforcement actions in a map keyed by the id of the case they were taken on, with a
 * separate per-user index of action ids that callers fill through indexUserAction. getUserActions
 * resolves that index against the action map and drops ids that have no action. revokeAction
 * replaces the stored record with a REVOKED copy that keeps the original time, so revoked actions
 * stay stored and counted.
 */
package com.mivetix.core.moderation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Manages moderation enforcement actions. */
public class EnforcementManager {
    private static final Logger log = LoggerFactory.getLogger(EnforcementManager.class);
    private final Map<String, EnforcementAction> actions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userActionIndex = new ConcurrentHashMap<>();

    /** Takes an enforcement action on a case. */
    public EnforcementAction takeAction(String caseId, String action, String reason, String duration) {
        long now = System.currentTimeMillis();
        // The action id is the case id, so a second action on the same case replaces the first.
        // Since each stored record's case id equals its key, getActions returns at most one
        // action.
        EnforcementAction ea = new EnforcementAction(caseId, caseId, action, reason, duration, "ACTIVE", now);
        actions.put(caseId, ea);
        log.info("Action {} taken on case {}: {}", caseId, caseId, action);
        return ea;
    }

    /** Indexes a user action for history. */
    public void indexUserAction(String userId, String actionId) {
        // computeIfAbsent creates each user's list once, and CopyOnWriteArrayList lets adds run
        // alongside reads in getUserActions. Duplicates are kept, so an id indexed twice shows its
        // action twice.
        userActionIndex.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(actionId);
    }

    /** Gets action history for a user. */
    public List<EnforcementAction> getUserActions(String userId) {
        List<String> actionIds = userActionIndex.getOrDefault(userId, List.of());
        // Results follow indexing order. An id indexed before its action exists is skipped until
        // takeAction stores it.
        return actionIds.stream().map(actions::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** Gets actions taken on a case. */
    public List<EnforcementAction> getActions(String caseId) {
        return actions.values().stream().filter(a -> a.caseId().equals(caseId)).collect(Collectors.toList());
    }

    /** Revokes an action. */
    public boolean revokeAction(String actionId) {
        // Revoking an already revoked action still returns true and rewrites the same REVOKED
        // record.
        EnforcementAction existing = actions.get(actionId);
        if (existing != null) {
            actions.put(actionId, new EnforcementAction(actionId, existing.caseId(), existing.action(), existing.reason(), existing.duration(), "REVOKED", existing.takenAt()));
            log.info("Action {} revoked", actionId);
            return true;
        }
        return false;
    }

    /** Returns total action count. */
    public int actionCount() { return actions.size(); }
}
