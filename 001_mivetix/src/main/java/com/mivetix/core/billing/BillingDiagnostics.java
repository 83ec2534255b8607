/*
 * Counts billing events in separate atomic counters and exposes them one at a time or bundled in a
 * BillingReport. recordPayment raises the total and exactly one of the success or failure
 * counters, so once all calls have finished, successful plus failed equals the total. The counters
 * only ever grow; no method resets them.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Billing diagnostics service for tracking billing metrics.
 */
public class BillingDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(BillingDiagnostics.class);

    private final AtomicLong subscriptions = new AtomicLong();
    private final AtomicLong cancellations = new AtomicLong();
    private final AtomicLong renewals = new AtomicLong();
    private final AtomicLong totalPayments = new AtomicLong();
    private final AtomicLong successfulPayments = new AtomicLong();
    private final AtomicLong failedPayments = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordSubscription() {
        subscriptions.incrementAndGet();
    }

    public void recordCancellation() {
        cancellations.incrementAndGet();
    }

    public void recordRenewal() {
        renewals.incrementAndGet();
    }

    /**
     * For example, two successful payments and one failed payment give a total of 3, 2 successful
     * and 1 failed.
     */
    public void recordPayment(boolean success) {
        totalPayments.incrementAndGet();
        if (success) {
            successfulPayments.incrementAndGet();
        } else {
            failedPayments.incrementAndGet();
        }
    }

    /**
     * The error is counted and also logged at error level with its source and message.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalSubscriptions() { return subscriptions.get(); }
    public long totalCancellations() { return cancellations.get(); }
    public long totalRenewals() { return renewals.get(); }
    public long totalPayments() { return totalPayments.get(); }
    public long successfulPayments() { return successfulPayments.get(); }
    public long failedPayments() { return failedPayments.get(); }
    public long errorCount() { return errors.get(); }

    /**
     * The counters are read one after another, so a payment recorded at the same time can show up
     * in the total but not yet in the successful or failed count.
     */
    public BillingReport generateReport() {
        return new BillingReport(subscriptions.get(), cancellations.get(),
                renewals.get(), totalPayments.get(), successfulPayments.get(),
                failedPayments.get(), errors.get());
    }

    /**
     * The fields are in the same order as the counters passed by generateReport.
     */
    public record BillingReport(long totalSubscriptions, long totalCancellations,
                                 long totalRenewals, long totalPayments,
                                 long successfulPayments, long failedPayments,
                                 long errorCount) {}
}
