/*
 * Renews subscriptions held by a SubscriptionManager and keeps a per-subscription renewal history
 * and auto-renew flag. getDueRenewals picks active subscriptions expiring within the grace period,
 * and processAllDueRenewals runs processRenewal on each. processRenewal either pushes the expiry
 * 30 days past now or, when auto-renew was switched off here, cancels the subscription.
 * cancelAutoRenew and enableAutoRenew only set the local flag, which takes effect at the next
 * renewal attempt.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RenewalManager {
    public record RenewalResult(String subId, boolean success, String message, long nextRenewal) {}
    private static final Logger log = LoggerFactory.getLogger(RenewalManager.class);
    private final SubscriptionManager subscriptionManager;
    /**
     * Only successful renewals are appended, so the history lists renewals and not failed
     * attempts.
     */
    private final ConcurrentHashMap<String, List<RenewalResult>> renewalHistory = new ConcurrentHashMap<>();
    /**
     * An absent flag means auto-renew is on; only an explicit false from cancelAutoRenew stops a
     * renewal.
     */
    private final ConcurrentHashMap<String, Boolean> autoRenewFlags = new ConcurrentHashMap<>();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    private long gracePeriodMs = 24 * 60 * 60 * 1000L;

    public RenewalManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public RenewalResult processRenewal(String subId) {
        if (subId == null) {
            return new RenewalResult(null, false, "Invalid subscription ID", 0);
        }
        SubscriptionManager.Subscription sub = subscriptionManager.getSubscription(subId);
        if (sub == null) {
            return new RenewalResult(subId, false, "Subscription not found", 0);
        }
        if (!"active".equals(sub.status())) {
            return new RenewalResult(subId, false, "Subscription not active", sub.expiryDate());
        }
        Boolean autoRenew = autoRenewFlags.get(subId);
        // Boolean.FALSE.equals treats a missing entry as enabled and avoids unboxing a null.
        if (Boolean.FALSE.equals(autoRenew)) {
            // Cancelling takes the subscription out of active status, so later getDueRenewals
            // calls skip it.
            subscriptionManager.cancelSubscription(subId);
            return new RenewalResult(subId, false, "Auto-renew disabled", sub.expiryDate());
        }
        long now = System.currentTimeMillis();
        // 30 days is 2,592,000,000 ms, counted from now rather than from the old expiry, so an
        // early or late run shifts the billing cycle.
        long nextRenewal = now + (30L * 24 * 60 * 60 * 1000);
        // The replacement record keeps id, user, plan and start date, and sets the subscription's
        // own autoRenew field to true.
        subscriptionManager.updateSubscription(new SubscriptionManager.Subscription(
            sub.id(), sub.userId(), sub.planId(), "active", sub.startDate(), nextRenewal, true));
        RenewalResult result = new RenewalResult(subId, true, "Renewed successfully", nextRenewal);
        renewalHistory.computeIfAbsent(subId, k -> new CopyOnWriteArrayList<>()).add(result);
        // A successful renewal sets the local flag to true explicitly.
        autoRenewFlags.put(subId, true);
        log.debug("Processed renewal for subscription: {}", subId);
        return result;
    }

    public int processAllDueRenewals() {
        List<String> due = getDueRenewals();
        int count = 0;
        for (String subId : due) {
            RenewalResult result = processRenewal(subId);
            // Only successes are counted. A subscription that leaves active status between listing
            // and processing simply yields a failed result.
            if (result.success()) count++;
        }
        log.debug("Processed {} renewals", count);
        return count;
    }

    public List<String> getDueRenewals() {
        // Due means an active subscription that expires at or before now plus the grace period.
        long dueBy = System.currentTimeMillis() + gracePeriodMs;
        return subscriptionManager.allSubscriptions().stream()
                .filter(s -> "active".equals(s.status()) && s.expiryDate() <= dueBy)
                .map(SubscriptionManager.Subscription::id)
                .toList();
    }

    public List<RenewalResult> getRenewalHistory(String subId) {
        if (subId == null) return List.of();
        List<RenewalResult> history = renewalHistory.get(subId);
        // A copy is returned, so callers cannot change the stored history.
        return history != null ? new ArrayList<>(history) : List.of();
    }

    public void setGracePeriod(long periodMs) {
        // The value is not bounded. A period of 0 makes only subscriptions at or past expiry due,
        // and a negative period narrows the window further.
        this.gracePeriodMs = periodMs;
        log.debug("Grace period set to {}ms", periodMs);
    }

    public void cancelAutoRenew(String subId) {
        if (subId == null) return;
        autoRenewFlags.put(subId, false);
        log.debug("Auto-renew cancelled for: {}", subId);
    }

    public void enableAutoRenew(String subId) {
        if (subId == null) return;
        autoRenewFlags.put(subId, true);
        log.debug("Auto-renew enabled for: {}", subId);
    }
}
