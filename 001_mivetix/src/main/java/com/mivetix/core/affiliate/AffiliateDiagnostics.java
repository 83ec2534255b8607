/*
 * Keeps running counts of affiliate registrations, conversions, payouts and errors, plus total
 * conversion revenue, and turns them into a timestamped report. Revenue is held as a whole number
 * of hundredths in an AtomicLong so concurrent additions stay exact, and is turned back into a
 * decimal only when the report is made.
 */
package com.mivetix.core.affiliate;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AffiliateDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(AffiliateDiagnostics.class);

    private final AtomicInteger totalAffiliates = new AtomicInteger(0);
    private final AtomicInteger totalConversions = new AtomicInteger(0);
    private final AtomicInteger totalPayouts = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Revenue in hundredths of a currency unit, not in whole units.
     */
    private final AtomicLong totalRevenue = new AtomicLong(0);

    public void recordAffiliateRegistered() {
        totalAffiliates.incrementAndGet();
    }

    public void recordConversion(double amount) {
        totalConversions.incrementAndGet();
        // Rounds to the nearest hundredth. For example, 19.99 becomes 1999 and is reported as
        // 19.99.
        totalRevenue.addAndGet(Math.round(amount * 100));
    }

    public void recordPayout() {
        totalPayouts.incrementAndGet();
    }

    public void recordError() {
        errorCount.incrementAndGet();
    }

    public int totalAffiliates() {
        return totalAffiliates.get();
    }

    public int totalConversions() {
        return totalConversions.get();
    }

    public int totalPayouts() {
        return totalPayouts.get();
    }

    public int errorCount() {
        return errorCount.get();
    }

    public AffiliateReport generateReport() {
        // Dividing by 100.0 gives the decimal amount back, e.g. 1999 becomes 19.99. Counters are
        // read one by one, so the report is not a single consistent snapshot under concurrent
        // updates.
        double revenue = totalRevenue.get() / 100.0;
        AffiliateReport report = new AffiliateReport(
                totalAffiliates.get(),
                totalConversions.get(),
                totalPayouts.get(),
                revenue,
                errorCount.get(),
                Instant.now().toString()
        );
        log.info("Generated affiliate report: {} affiliates, {} conversions", report.totalAffiliates(), report.totalConversions());
        return report;
    }
}
