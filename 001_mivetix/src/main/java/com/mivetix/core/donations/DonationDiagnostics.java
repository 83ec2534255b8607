/*
 * Keeps running counts of donations, subscriptions, refunds and errors, plus a donated total, in
 * atomic fields so concurrent callers can record without locking. DonationManager records into it
 * as each operation completes. generateReport copies the current values into a DonationReport
 * stamped with the current time.
 */
package com.mivetix.core.donations;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DonationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(DonationDiagnostics.class);

    private final AtomicInteger totalDonations = new AtomicInteger(0);
    private final AtomicInteger totalSubscriptions = new AtomicInteger(0);
    private final AtomicInteger totalRefunds = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Money is held as whole cents in a long, so repeated additions don't build up floating-point
     * error; totalDonated divides by 100 to turn it back into units.
     */
    private final AtomicLong totalDonatedCents = new AtomicLong(0);

    public void recordDonation(double amount) {
        totalDonations.incrementAndGet();
        // Rounds to the nearest cent, so 19.99 becomes 1999 cents even if the product lands a hair
        // below 1999.
        totalDonatedCents.addAndGet(Math.round(amount * 100));
    }

    public void recordSubscription() {
        totalSubscriptions.incrementAndGet();
    }

    public void recordRefund() {
        totalRefunds.incrementAndGet();
    }

    public void recordError() {
        errorCount.incrementAndGet();
    }

    public int totalDonations() { return totalDonations.get(); }
    public int totalSubscriptions() { return totalSubscriptions.get(); }
    public int totalRefunds() { return totalRefunds.get(); }
    public double totalDonated() { return totalDonatedCents.get() / 100.0; }
    public int errorCount() { return errorCount.get(); }

    public DonationReport generateReport() {
        // Each counter is read separately, so under concurrent recording the fields can come from
        // slightly different moments.
        var report = new DonationReport(
                totalDonations.get(), totalSubscriptions.get(), totalRefunds.get(),
                totalDonated(), errorCount.get(), Instant.now().toString()
        );
        log.info("Generated donation report");
        return report;
    }
}
