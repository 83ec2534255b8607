/*
 * Holds billing data in memory and works out revenue, refund and subscription figures from it on
 * request. Transactions are appended to a list, refunds are kept by refund id, and the
 * subscription stats are one value that is replaced whole. Every read scans the current data
 * instead of keeping running totals.
 */
package com.mivetix.core.admindashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class BillingOverviewModule {

    private static final Logger log = LoggerFactory.getLogger(BillingOverviewModule.class);

    /**
     * Copy-on-write, so the summing loops iterate over a snapshot while other threads add to the
     * list.
     */
    private final List<TransactionSummary> transactions = new CopyOnWriteArrayList<>();
    /**
     * Keyed by refund id; adding a refund whose id already exists replaces the old one.
     */
    private final Map<String, RefundSummary> refunds = new ConcurrentHashMap<>();
    private SubscriptionStats subscriptionStats = new SubscriptionStats(0, 0, 0, 0);

    public void addTransaction(TransactionSummary transaction) {
        transactions.add(transaction);
    }

    public void addRefund(RefundSummary refund) {
        refunds.put(refund.refundId(), refund);
    }

    public void setSubscriptionStats(SubscriptionStats stats) {
        this.subscriptionStats = stats;
    }

    /**
     * A single pass builds all four sums. total covers every transaction, whatever its age.
     */
    public RevenueSummary getRevenueSummary() {
        double today = 0, thisWeek = 0, thisMonth = 0, total = 0;
        long now = System.currentTimeMillis();
        // These are 24 hours, 7 days and 30 days in milliseconds.
        long dayMs = 86_400_000L;
        long weekMs = 604_800_000L;
        long monthMs = 2_592_000_000L;
        for (TransactionSummary t : transactions) {
            total += t.amount();
            // The windows are rolling. A transaction 23 hours old counts in both today and
            // thisWeek, while one 25 hours old counts only in thisWeek; thisMonth is the last 30
            // days. A future timestamp gives a negative age, so it counts in every window.
            if (now - t.timestamp() < dayMs) today += t.amount();
            if (now - t.timestamp() < weekMs) thisWeek += t.amount();
            if (now - t.timestamp() < monthMs) thisMonth += t.amount();
        }
        return new RevenueSummary(today, thisWeek, thisMonth, total);
    }

    /**
     * Sorts newest first by timestamp. A limit of zero gives an empty list, and a negative limit
     * makes Stream.limit throw IllegalArgumentException.
     */
    public List<TransactionSummary> getRecentTransactions(int limit) {
        return transactions.stream()
                .sorted(Comparator.comparingLong(TransactionSummary::timestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Status matching is exact and case-sensitive, so a refund marked "pending" is not counted
     * here or in getPendingRefundCount.
     */
    public List<RefundSummary> getPendingRefunds() {
        return refunds.values().stream()
                .filter(r -> "PENDING".equals(r.status()))
                .collect(Collectors.toList());
    }

    /**
     * Replaces the refund with an APPROVED copy whatever its current status, so approving twice
     * still returns true. It returns false only when the id is unknown.
     */
    public boolean approveRefund(String refundId) {
        RefundSummary existing = refunds.get(refundId);
        if (existing != null) {
            refunds.put(refundId, new RefundSummary(refundId, existing.transactionId(), existing.amount(), existing.reason(), "APPROVED"));
            log.info("Refund {} approved", refundId);
            return true;
        }
        return false;
    }

    public SubscriptionStats getSubscriptionStats() {
        return subscriptionStats;
    }

    /**
     * Sums every transaction again on each call.
     */
    public double getTotalRevenue() {
        return transactions.stream().mapToDouble(TransactionSummary::amount).sum();
    }

    public int getPendingRefundCount() {
        return (int) refunds.values().stream().filter(r -> "PENDING".equals(r.status())).count();
    }
}
