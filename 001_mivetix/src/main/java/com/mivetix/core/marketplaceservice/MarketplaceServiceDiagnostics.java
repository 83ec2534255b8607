/*
 * Counts marketplace publishes, purchases, reviews and errors in independent atomic counters,
 * which the manager bumps after each successful operation. Only errors are also logged.
 * generateReport packs the four current values into one report.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class MarketplaceServiceDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(MarketplaceServiceDiagnostics.class);
    private final AtomicLong publishes = new AtomicLong();
    private final AtomicLong purchases = new AtomicLong();
    private final AtomicLong reviews = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordPublish() {
        publishes.incrementAndGet();
    }

    public void recordPurchase() {
        purchases.incrementAndGet();
    }

    public void recordReview() {
        reviews.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Marketplace service error from {}: {}", source, message);
    }

    public long totalPublishes() {
        return publishes.get();
    }

    public long totalPurchases() {
        return purchases.get();
    }

    public long totalReviews() {
        return reviews.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    public MPServiceReport generateReport() {
        // Each counter is read separately, so under concurrent updates the four values may come
        // from slightly different moments.
        return new MPServiceReport(publishes.get(), purchases.get(), reviews.get(), errorCount.get());
    }
}
