/*
 * Holds subscriptions in memory as immutable records keyed by a random UUID, plus a per-user list
 * of subscription ids. Each change (cancel, pause, resume, plan change) copies the current record
 * with one field altered and puts the copy back, so readers only ever see whole records. The
 * methods here set the status to "active", "paused" or "cancelled". Pause requires an active
 * subscription and resume requires a paused one, while cancel and changePlan accept any status.
 * RenewalManager reads and replaces records through getSubscription, allSubscriptions and
 * updateSubscription.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SubscriptionManager {
    public record Subscription(String id, String userId, String planId, String status, long startDate, long expiryDate, boolean autoRenew) {}
    private static final Logger log = LoggerFactory.getLogger(SubscriptionManager.class);
    private final ConcurrentHashMap<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * Maps each user id to the ids of that user's subscriptions in creation order. Ids are only
     * ever added, so cancelled subscriptions stay listed.
     */
    private final ConcurrentHashMap<String, List<String>> userSubscriptions = new ConcurrentHashMap<>();

    public Subscription createSubscription(String userId, String planId, String paymentMethod) {
        if (userId == null || planId == null || paymentMethod == null) {
            log.warn("Cannot create subscription with null fields");
            return null;
        }
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        long expiry = now + (30L * 24 * 60 * 60 * 1000); // 30 days default
        Subscription sub = new Subscription(id, userId, planId, "active", now, expiry, true);
        subscriptions.put(id, sub);
        // One user can hold several subscriptions; each create call appends a new id.
        userSubscriptions.computeIfAbsent(userId, k -> new ArrayList<>()).add(id);
        log.debug("Created subscription {} for user {} with plan {}", id, userId, planId);
        return sub;
    }

    public boolean cancelSubscription(String subId) {
        if (subId == null) return false;
        Subscription existing = subscriptions.get(subId);
        if (existing == null) return false;
        Subscription updated = new Subscription(existing.id(), existing.userId(), existing.planId(),
            "cancelled", existing.startDate(), existing.expiryDate(), false);
        subscriptions.put(subId, updated);
        log.debug("Cancelled subscription: {}", subId);
        return true;
    }

    public boolean pauseSubscription(String subId) {
        if (subId == null) return false;
        Subscription existing = subscriptions.get(subId);
        // Only an active subscription can be paused; autoRenew and the dates carry over unchanged.
        if (existing == null || !"active".equals(existing.status())) return false;
        Subscription updated = new Subscription(existing.id(), existing.userId(), existing.planId(),
            "paused", existing.startDate(), existing.expiryDate(), existing.autoRenew());
        subscriptions.put(subId, updated);
        log.debug("Paused subscription: {}", subId);
        return true;
    }

    public boolean resumeSubscription(String subId) {
        if (subId == null) return false;
        Subscription existing = subscriptions.get(subId);
        // Resuming leaves the expiry date where it was, so time spent paused still counts toward
        // it.
        if (existing == null || !"paused".equals(existing.status())) return false;
        Subscription updated = new Subscription(existing.id(), existing.userId(), existing.planId(),
            "active", existing.startDate(), existing.expiryDate(), existing.autoRenew());
        subscriptions.put(subId, updated);
        log.debug("Resumed subscription: {}", subId);
        return true;
    }

    public boolean changePlan(String subId, String newPlanId) {
        if (subId == null || newPlanId == null) return false;
        Subscription existing = subscriptions.get(subId);
        if (existing == null) return false;
        // Only the plan changes; status, dates and the per-user index are left alone.
        Subscription updated = new Subscription(existing.id(), existing.userId(), newPlanId,
            existing.status(), existing.startDate(), existing.expiryDate(), existing.autoRenew());
        subscriptions.put(subId, updated);
        log.debug("Changed subscription {} to plan {}", subId, newPlanId);
        return true;
    }

    public Subscription getSubscription(String subId) {
        if (subId == null) return null;
        return subscriptions.get(subId);
    }

    public void updateSubscription(Subscription sub) {
        // Replaces the record by its id, or adds it if the id is unknown. userSubscriptions is not
        // updated, so a record with a new id or user is not returned by getUserSubscriptions. A
        // null argument throws.
        subscriptions.put(sub.id(), sub);
    }

    public List<Subscription> allSubscriptions() {
        // Returns a snapshot copy, so later changes to the map do not appear in the caller's list.
        return new ArrayList<>(subscriptions.values());
    }

    public List<Subscription> getUserSubscriptions(String userId) {
        if (userId == null) return List.of();
        List<String> ids = userSubscriptions.get(userId);
        if (ids == null) return List.of();
        return ids.stream()
                  .map(subscriptions::get)
                  .collect(Collectors.toList());
    }

    public int activeCount() {
        // Only "active" subscriptions are counted; paused and cancelled ones are excluded.
        return (int) subscriptions.values().stream()
                                  .filter(s -> "active".equals(s.status()))
                                  .count();
    }
}
