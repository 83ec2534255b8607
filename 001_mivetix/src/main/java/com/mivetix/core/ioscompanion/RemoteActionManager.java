/*
 * Tracks remote actions by a generated UUID through the statuses "queued", "executed" and
 * "cancelled". Each status change replaces the RemoteAction record with a new one. Signatures live
 * in a separate map keyed by action id: signAction fills it and verifySignature reads it.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteActionManager {
    private static final Logger log = LoggerFactory.getLogger(RemoteActionManager.class);
    private final ConcurrentHashMap<String, RemoteAction> actions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> signatures = new ConcurrentHashMap<>();

    public RemoteAction queueAction(String type, Map<String, String> params) {
        if (type == null) return null;
        String id = UUID.randomUUID().toString();
        // A null params map becomes an empty immutable map, so stored records never hold null
        // params.
        RemoteAction action = new RemoteAction(id, type, params != null ? params : Map.of(), "queued", System.currentTimeMillis());
        actions.put(id, action);
        log.info("Action queued: {} ({})", id, type);
        return action;
    }

    /**
     * Any stored action is marked executed whatever its current status, including one that was
     * already cancelled.
     */
    public boolean executeAction(String actionId) {
        if (actionId == null) return false;
        // computeIfPresent swaps the record in one step; an unknown id is left out and returns
        // false. createdAt is kept.
        if (actions.computeIfPresent(actionId, (k, a) -> new RemoteAction(a.id(), a.type(), a.params(), "executed",
                a.createdAt())) == null) return false;
        log.info("Action executed: {}", actionId);
        return true;
    }

    /**
     * Returns a new mutable list of the actions still marked "queued", in the map's iteration
     * order.
     */
    public List<RemoteAction> getPendingActions() {
        return actions.values().stream()
                .filter(a -> "queued".equals(a.status()))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * Like executeAction, this changes any stored action whatever its status. An unknown id is
     * ignored but still logged.
     */
    public void cancelAction(String actionId) {
        if (actionId == null) return;
        actions.computeIfPresent(actionId, (k, a) -> new RemoteAction(a.id(), a.type(), a.params(), "cancelled", a.createdAt()));
        log.info("Action cancelled: {}", actionId);
    }

    public List<RemoteAction> getActionHistory() {
        return Collections.unmodifiableList(new ArrayList<>(actions.values()));
    }

    /**
     * The action id does not have to exist in the actions map, and signing it again replaces the
     * earlier signature.
     */
    public void signAction(String actionId, String signature) {
        if (actionId == null || signature == null) return;
        signatures.put(actionId, signature);
        log.info("Action signed: {}", actionId);
    }

    public boolean verifySignature(String actionId) {
        return actionId != null && signatures.containsKey(actionId);
    }
}
