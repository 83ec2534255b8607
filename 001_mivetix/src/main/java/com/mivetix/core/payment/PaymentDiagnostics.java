/*
 * Thread-safe counters of payment outcomes, fraud alerts, refunds and conversions.
 */
package com.mivetix.core.payment;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the payment flow.
 */
public class PaymentDiagnostics {

    private final AtomicLong successfulPayments = new AtomicLong();
    private final AtomicLong failedPayments = new AtomicLong();
    private final AtomicLong fraudAlerts = new AtomicLong();
    private final AtomicLong refunds = new AtomicLong();
    private final AtomicLong conversions = new AtomicLong();

    /**
     * The success flag chooses which counter to increment, so each call adds exactly one to either
     * the successful or the failed count.
     */
    public void recordPayment(String provider, boolean success) {
        (success ? successfulPayments : failedPayments).incrementAndGet();
    }

    public void recordFraudAlert() { fraudAlerts.incrementAndGet(); }
    public void recordRefund() { refunds.incrementAndGet(); }
    public void recordCurrencyConversion() { conversions.incrementAndGet(); }
}
