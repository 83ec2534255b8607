package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps subscriptions in memory, keyed by a random UUID string, with an index from user id to
 * subscription ids and a count of active ones.
 */
public class SubscriptionStore {
    private static final Logger log = LoggerFactory.getLogger(SubscriptionStore.class);
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userSubscriptions = new ConcurrentHashMap<>();

    /**
     * Creates a subscription for a user to a plan.
     *
     * @param userId   the user ID
     * @param planId   the plan ID
     * @param amount   the subscription amount
     * @param currency the currency code
     * @return the created subscription, or null if arguments are invalid
     */
    public Subscription createSubscription(String userId, String planId, double amount, String currency) {
        if (userId == null || planId == null || currency == null) {
            log.warn("Cannot create subscription with null arguments");
            return null;
        }
        String id = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        // Expiry is fixed at 30 days after creation: 30 * 86,400,000 = 2,592,000,000 ms.
        long expiry = now + (30L * 24 * 60 * 60 * 1000);
        // New subscriptions start "active" with auto-renew on.
        Subscription sub = new Subscription(id, userId, planId, amount, currency, "active", now, expiry, true);
        subscriptions.put(id, sub);
        userSubscriptions.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(id);
        log.info("Created subscription {} for user {} plan {}", id, userId, planId);
        return sub;
    }

    /**
     * Retrieves a subscription by ID.
     *
     * @param subId the subscription ID
     * @return the subscription, or null if not found
     */
    public Subscription getSubscription(String subId) {
        if (subId == null) {
            return null;
        }
        return subscriptions.get(subId);
    }

    /**
     * Retrieves all subscriptions for a user.
     *
     * @param userId the user ID
     * @return list of subscriptions (may be empty)
     */
    public List<Subscription> getUserSubscriptions(String userId) {
        if (userId == null) {
            return List.of();
        }
        List<String> ids = userSubscriptions.get(userId);
        if (ids == null) {
            return List.of();
        }
        ArrayList<Subscription> result = new ArrayList<>();
        // Ids with no matching subscription are skipped; the result is an unmodifiable snapshot.
        for (String id : ids) {
            Subscription sub = subscriptions.get(id);
            if (sub != null) {
                result.add(sub);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Updates the status of a subscription.
     *
     * @param subId  the subscription ID
     * @param status the new status
     * @return true if updated, false if subscription not found
     */
    public boolean updateStatus(String subId, String status) {
        if (subId == null || status == null) {
            return false;
        }
        Subscription sub = subscriptions.get(subId);
        if (sub == null) {
            return false;
        }
        // Any non-null status string is stored as given; dates and auto-renew are copied
        // unchanged.
        Subscription updated = new Subscription(
                sub.id(), sub.userId(), sub.planId(),
                sub.amount(), sub.currency(),
                status, sub.startDate(), sub.expiryDate(), sub.autoRenew()
        );
        if (!subscriptions.replace(subId, sub, updated)) {
            return updateStatus(subId, status);
        }
        log.info("Subscription {} status updated to {}", subId, status);
        return true;
    }

    /**
     * Cancels a subscription by setting status to "cancelled" and disabling auto-renew.
     *
     * @param subId the subscription ID to cancel
     * @return true if cancelled, false if not found or not active
     */
    public boolean cancelSubscription(String subId) {
        if (subId == null) {
            return false;
        }
        Subscription sub = subscriptions.get(subId);
        if (sub == null) {
            return false;
        }
        // Only an active subscription can be cancelled, so this check lets the count drop at most
        // once per subscription here.
        if (!"active".equals(sub.status())) {
            return false;
        }
        // Cancelling keeps the original expiry date but always turns auto-renew off.
        Subscription updated = new Subscription(
                sub.id(), sub.userId(), sub.planId(),
                sub.amount(), sub.currency(),
                "cancelled", sub.startDate(), sub.expiryDate(), false
        );
        if (!subscriptions.replace(subId, sub, updated)) {
            return cancelSubscription(subId);
        }
        log.info("Subscription {} cancelled", subId);
        return true;
    }

    /**
     * Sets the auto-renew flag on a subscription.
     *
     * @param subId   the subscription ID
     * @param autoRenew whether to auto-renew
     * @return true if updated, false if subscription not found
     */
    public boolean setAutoRenew(String subId, boolean autoRenew) {
        if (subId == null) {
            return false;
        }
        Subscription sub = subscriptions.get(subId);
        if (sub == null) {
            return false;
        }
        // Only the flag changes, whatever the current status, including a cancelled subscription.
        Subscription updated = new Subscription(
                sub.id(), sub.userId(), sub.planId(),
                sub.amount(), sub.currency(),
                sub.status(), sub.startDate(), sub.expiryDate(), autoRenew
        );
        if (!subscriptions.replace(subId, sub, updated)) {
            return setAutoRenew(subId, autoRenew);
        }
        log.info("Subscription {} autoRenew set to {}", subId, autoRenew);
        return true;
    }

    /**
     * Returns the count of active subscriptions.
     *
     * @return active subscription count
     */
    public int activeCount() {
        return (int) subscriptions.values().stream().filter(s -> "active".equals(s.status())).count();
    }
}
