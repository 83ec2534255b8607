package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.billing.RenewalManager.RenewalResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the next renewal time for each subscription id, in epoch milliseconds.
 */
public class RenewalScheduler {
    private static final Logger log = LoggerFactory.getLogger(RenewalScheduler.class);
    private final Map<String, Long> renewals = new ConcurrentHashMap<>();
    private final Set<String> dueRenewals = ConcurrentHashMap.newKeySet();
    private final RenewalGateway gateway = new RenewalGateway();
    /**
     * Default grace period is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private long gracePeriod = 86_400_000L;

    /**
     * Schedules a renewal for a subscription at the given epoch millis.
     *
     * @param subId        the subscription ID
     * @param nextRenewalDate epoch millis of next renewal
     */
    public void scheduleRenewal(String subId, long nextRenewalDate) {
        if (subId == null) {
            return;
        }
        // Scheduling the same subscription again overwrites its earlier date.
        renewals.put(subId, nextRenewalDate);
        log.info("Scheduled renewal for {} at {}", subId, nextRenewalDate);
    }

    /**
     * Processes all due renewals, returning results for each.
     * Moves completed renewals out of the due set.
     *
     * @return list of renewal results
     */
    public List<RenewalResult> processDueRenewals() {
        long now = Instant.now().toEpochMilli();
        ArrayList<RenewalResult> results = new ArrayList<>();
        // Due means the date is at or before now plus the grace period; with the default, a
        // renewal a day away already counts. The ids are copied first so the map can be written
        // while looping.
        ArrayList<String> due = new ArrayList<>(renewals.entrySet().stream()
                .filter(e -> e.getValue() <= now + gracePeriod)
                .map(Map.Entry::getKey)
                .toList());

        for (String subId : due) {
            // The renewal succeeds only once the billing service has charged it.
            boolean success = gateway.charge(subId);
            // 30 days = 2,592,000,000 ms, counted from now rather than from the old date.
            long nextRenewal = now + 30L * 24 * 60 * 60 * 1000;
            String message = success ? "renewal successful" : "renewal failed";
            results.add(new RenewalResult(subId, success, message, nextRenewal));

            // A failed renewal keeps its old date, so it is picked up again on the next call.
            if (success) {
                renewals.put(subId, nextRenewal);
                dueRenewals.remove(subId);
            }
            log.info("Processed renewal for {}: {}", subId, message);
        }
        return List.copyOf(results);
    }

    /**
     * Cancels a scheduled renewal.
     *
     * @param subId the subscription ID to cancel
     */
    public void cancelRenewal(String subId) {
        if (subId == null) {
            return;
        }
        renewals.remove(subId);
        dueRenewals.remove(subId);
        log.info("Cancelled renewal for {}", subId);
    }

    /**
     * Returns IDs of subscriptions with renewals that are due (within grace period).
     *
     * @return list of due renewal subscription IDs
     */
    public List<String> getDueRenewals() {
        long now = Instant.now().toEpochMilli();
        List<String> due = renewals.entrySet().stream()
                .filter(e -> e.getValue() <= now + gracePeriod)
                .map(Map.Entry::getKey)
                .toList();
        return List.copyOf(due);
    }

    /**
     * Sets the grace period in milliseconds.
     *
     * @param periodMs grace duration in milliseconds
     */
    public void setGracePeriod(long periodMs) {
        // Any value is accepted; a negative period makes a renewal due only once its date is that
        // far in the past.
        this.gracePeriod = periodMs;
        log.info("Grace period set to {} ms", periodMs);
    }
}
