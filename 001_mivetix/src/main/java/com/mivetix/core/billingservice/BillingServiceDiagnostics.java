/*
 * Counts billing events with atomic counters and keeps error messages grouped by source for
 * reporting. recordPurchase splits purchases into successes and failures, and both recordRenewal
 * and recordError add to the error total. generateReport takes a snapshot of every counter plus
 * every logged message. The counters are read one at a time, so a report taken during concurrent
 * updates can mix values from before and after a call.
 */
package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BillingServiceDiagnostics {
    public record BillingServiceReport(long totalPurchases, long successfulPurchases,
                                       long failedPurchases, long totalRefunds,
                                       long totalRenewals, long errorCount,
                                       List<String> recentErrors) {
        /**
         * The compact constructor copies the list, so a report is unaffected by later changes to
         * the source list. A null list or a null element throws here.
         */
        public BillingServiceReport {
            recentErrors = List.copyOf(recentErrors);
        }
    }
    private static final Logger log = LoggerFactory.getLogger(BillingServiceDiagnostics.class);
    private final AtomicLong purchases = new AtomicLong();
    private final AtomicLong successfulPurchases = new AtomicLong();
    private final AtomicLong failedPurchases = new AtomicLong();
    private final AtomicLong refunds = new AtomicLong();
    private final AtomicLong renewals = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * Messages are kept for every source without limit, and generateReport returns all of them,
     * not only recent ones.
     */
    private final Map<String, List<String>> errorLog = new ConcurrentHashMap<>();

    public void recordPurchase(boolean success) {
        purchases.incrementAndGet();
        // Each call raises purchases and exactly one outcome counter, so totalPurchases always
        // equals successes plus failures.
        if (success) successfulPurchases.incrementAndGet();
        else failedPurchases.incrementAndGet();
    }

    public void recordRefund() {
        refunds.incrementAndGet();
    }

    public void recordRenewal(boolean success) {
        renewals.incrementAndGet();
        // A failed renewal counts as an error without adding a message to errorLog, so errorCount
        // can exceed the number of messages in a report.
        if (!success) errors.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        errorLog.computeIfAbsent(source, k -> new ArrayList<>()).add(message);
        log.warn("Billing error recorded from {}: {}", source, message);
    }

    public long totalPurchases() { return purchases.get(); }
    public long successfulPurchases() { return successfulPurchases.get(); }
    public long failedPurchases() { return failedPurchases.get(); }
    public long totalRefunds() { return refunds.get(); }
    public long totalRenewals() { return renewals.get(); }
    public long errorCount() { return errors.get(); }

    public BillingServiceReport generateReport() {
        ArrayList<String> recentErrors = new ArrayList<>();
        // Each message becomes "source: message", for example "processPurchase: null arguments".
        // Order across sources follows the map's iteration order.
        errorLog.forEach((src, msgs) -> {
            for (String msg : msgs) {
                recentErrors.add(src + ": " + msg);
            }
        });
        BillingServiceReport report = new BillingServiceReport(
            purchases.get(), successfulPurchases.get(), failedPurchases.get(),
            refunds.get(), renewals.get(), errors.get(), recentErrors);
        log.info("Generated billing service report");
        return report;
    }
}
