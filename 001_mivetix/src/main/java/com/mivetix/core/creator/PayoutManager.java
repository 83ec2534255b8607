/*
 * Tracks payout requests in memory keyed by random UUID ids, moving each from "pending" to
 * "completed" and summing amounts by status. Payout is immutable, so a status change replaces the
 * stored record, and the per-creator and total queries scan every payout in the map.
 */
package com.mivetix.core.creator;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PayoutManager {

    public record Payout(String id, String creatorId, double amount, String status, long requestedAt) {}
    public record PayoutResult(boolean success, String payoutId, String message) {}
    private static final Logger log = LoggerFactory.getLogger(PayoutManager.class);
    private final Map<String, Payout> payouts = new ConcurrentHashMap<>();

    public PayoutResult requestPayout(String creatorId, double amount) {
        // Zero and negative amounts are rejected without storing anything, and the result carries
        // success=false.
        if (amount <= 0) return new PayoutResult(false, "", "Amount must be positive");
        String id = UUID.randomUUID().toString();
        Payout payout = new Payout(id, creatorId, amount, "pending", System.currentTimeMillis());
        payouts.put(id, payout);
        log.info("Payout requested: {} for {}", id, creatorId);
        return new PayoutResult(true, id, "Payout requested successfully");
    }

    public boolean processPayout(String payoutId) {
        Payout p = payouts.get(payoutId);
        // replace(id, old, new) swaps only while the stored value still equals the record read
        // above, and records compare by all fields, so when two callers process the same payout at
        // once only one succeeds and the other gets false. Unknown ids and already completed
        // payouts also return false.
        if (p != null && "pending".equals(p.status())
                && payouts.replace(payoutId, p, new Payout(p.id(), p.creatorId(), p.amount(), "completed", p.requestedAt()))) {
            log.info("Payout processed: {}", payoutId);
            return true;
        }
        return false;
    }

    public List<Payout> getPendingPayouts(String creatorId) {
        return payouts.values().stream()
                .filter(p -> p.creatorId().equals(creatorId) && "pending".equals(p.status()))
                .collect(Collectors.toList());
    }

    public List<Payout> getHistory(String creatorId) {
        return payouts.values().stream()
                .filter(p -> p.creatorId().equals(creatorId))
                .collect(Collectors.toList());
    }

    /**
     * Sums every creator's pending payouts: pending 10.0 and 25.5 plus a completed 40.0 give 35.5
     * here, while totalPaidAmount gives 40.0.
     */
    public double totalPendingAmount() {
        return payouts.values().stream()
                .filter(p -> "pending".equals(p.status()))
                .mapToDouble(Payout::amount).sum();
    }

    public double totalPaidAmount() {
        return payouts.values().stream()
                .filter(p -> "completed".equals(p.status()))
                .mapToDouble(Payout::amount).sum();
    }
}
