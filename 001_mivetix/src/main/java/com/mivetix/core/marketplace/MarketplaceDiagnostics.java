/*
 * Counts marketplace searches, purchases, downloads, reviews and errors in atomic counters that
 * any thread can bump and read, and reports all five together. The counters only grow; nothing
 * here resets them.
 */
package com.mivetix.core.marketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class MarketplaceDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(MarketplaceDiagnostics.class);
    private final AtomicLong totalSearches = new AtomicLong();
    private final AtomicLong totalPurchases = new AtomicLong();
    private final AtomicLong totalDownloads = new AtomicLong();
    private final AtomicLong totalReviews = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordSearch() {
        totalSearches.incrementAndGet();
    }

    /**
     * The item id is only logged; the counter does not tell items apart.
     */
    public void recordPurchase(String itemId) {
        totalPurchases.incrementAndGet();
        log.debug("Recorded purchase for item {}", itemId);
    }

    public void recordDownload(String itemId) {
        totalDownloads.incrementAndGet();
        log.debug("Recorded download for item {}", itemId);
    }

    public void recordReview(String itemId) {
        totalReviews.incrementAndGet();
        log.debug("Recorded review for item {}", itemId);
    }

    /**
     * Each error is both counted and logged; the source and message are not kept.
     */
    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Marketplace error from {}: {}", source, message);
    }

    public long totalSearches() { return totalSearches.get(); }
    public long totalPurchases() { return totalPurchases.get(); }
    public long totalDownloads() { return totalDownloads.get(); }
    public long totalReviews() { return totalReviews.get(); }
    public long errorCount() { return errorCount.get(); }

    /**
     * Reads the counters one after another, so a record call made during the read may show in some
     * totals and not in others.
     */
    public MarketplaceReport generateReport() {
        return new MarketplaceReport(totalSearches.get(), totalPurchases.get(), totalDownloads.get(),
                totalReviews.get(), errorCount.get());
    }

    public record MarketplaceReport(long totalSearches, long totalPurchases, long totalDownloads,
                                    long totalReviews, long errorCount) {}
}
