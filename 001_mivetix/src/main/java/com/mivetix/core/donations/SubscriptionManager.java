/*
 * Creates recurring-donation subscriptions, each with a random UUID id and a next billing time set
 * from its interval, and indexes them by id and by donor. Cancellation and renewal never change a
 * record in place; they put a rebuilt copy under the same id. Each processRenewals call advances
 * every active subscription whose billing time has passed.
 */
package com.mivetix.core.donations;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionManager {
    private static final Logger log = LoggerFactory.getLogger(SubscriptionManager.class);

    private final Map<String, SubscriptionRecord> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userSubscriptions = new ConcurrentHashMap<>();

    public SubscriptionRecord createSubscription(String donorId, String recipientId, double amount, String currency, String interval) {
        String subscriptionId = UUID.randomUUID().toString();
        // Intervals are fixed day counts: monthly is 30 days and yearly 365, whatever the calendar
        // month or leap year. Any other string, including a different case such as "Weekly", falls
        // back to 30 days; a null interval throws NullPointerException from the switch.
        Instant nextBilling = switch (interval) {
            case "weekly" -> Instant.now().plus(7, ChronoUnit.DAYS);
            case "monthly" -> Instant.now().plus(30, ChronoUnit.DAYS);
            case "yearly" -> Instant.now().plus(365, ChronoUnit.DAYS);
            default -> Instant.now().plus(30, ChronoUnit.DAYS);
        };
        SubscriptionRecord record = new SubscriptionRecord(
                subscriptionId, donorId, recipientId, amount, currency,
                interval, Instant.now(), nextBilling, true
        );
        subscriptions.put(subscriptionId, record);
        userSubscriptions.computeIfAbsent(donorId, k -> new CopyOnWriteArrayList<>()).add(subscriptionId);
        log.info("Subscription {} created for donor {} interval {}", subscriptionId, donorId, interval);
        return record;
    }

    public boolean cancelSubscription(String subscriptionId) {
        SubscriptionRecord existing = subscriptions.get(subscriptionId);
        // Only an active subscription can be cancelled; a second cancel or an unknown id returns
        // false, and DonationManager updates its own copy only on true.
        if (existing != null && existing.active()) {
            SubscriptionRecord updated = new SubscriptionRecord(
                    existing.subscriptionId(), existing.donorId(), existing.recipientId(),
                    existing.amount(), existing.currency(), existing.interval(),
                    existing.createdAt(), existing.nextBilling(), false
            );
            subscriptions.put(subscriptionId, updated);
            log.info("Subscription {} cancelled", subscriptionId);
            return true;
        }
        return false;
    }

    public SubscriptionRecord getSubscription(String subscriptionId) {
        return subscriptions.get(subscriptionId);
    }

    public List<SubscriptionRecord> getUserSubscriptions(String donorId) {
        return userSubscriptions.getOrDefault(donorId, List.of()).stream()
                .map(subscriptions::get)
                .toList();
    }

    public List<String> processRenewals() {
        List<String> renewed = new ArrayList<>();
        Instant now = Instant.now();
        for (SubscriptionRecord sub : subscriptions.values()) {
            // isBefore is strict, so a subscription due exactly now waits for the next run.
            if (sub.active() && sub.nextBilling().isBefore(now)) {
                // The next date counts from now, not from the old due date, so a weekly
                // subscription 10 days overdue is renewed once and next bills 7 days from now,
                // with no catch-up for missed periods.
                Instant next = switch (sub.interval()) {
                    case "weekly" -> now.plus(7, ChronoUnit.DAYS);
                    case "monthly" -> now.plus(30, ChronoUnit.DAYS);
                    case "yearly" -> now.plus(365, ChronoUnit.DAYS);
                    default -> now.plus(30, ChronoUnit.DAYS);
                };
                SubscriptionRecord updated = new SubscriptionRecord(
                        sub.subscriptionId(), sub.donorId(), sub.recipientId(),
                        sub.amount(), sub.currency(), sub.interval(),
                        sub.createdAt(), next, true
                );
                // Replacing the value of an existing key while iterating a ConcurrentHashMap is
                // allowed and throws no ConcurrentModificationException.
                subscriptions.put(sub.subscriptionId(), updated);
                renewed.add(sub.subscriptionId());
                log.info("Subscription {} renewed, next billing {}", sub.subscriptionId(), next);
            }
        }
        // Ids come out in map iteration order, which has no relation to due dates.
        return renewed;
    }
}
