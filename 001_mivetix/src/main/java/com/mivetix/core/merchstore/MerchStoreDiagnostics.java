/*
 * Counts orders, product views, returns and errors with atomic counters that start at zero, and
 * bundles their current values into a timestamped report. Each counter is read on its own, so a
 * report built while other threads are recording may combine values read at slightly different
 * moments.
 */
package com.mivetix.core.merchstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

public class MerchStoreDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(MerchStoreDiagnostics.class);

    /**
     * No method in this class lowers or resets any counter; the record methods only increment
     * them.
     */
    private final AtomicInteger totalOrders = new AtomicInteger(0);
    private final AtomicInteger totalProductViews = new AtomicInteger(0);
    private final AtomicInteger totalReturns = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);

    public void recordOrder() {
        totalOrders.incrementAndGet();
    }

    public void recordProductView() {
        totalProductViews.incrementAndGet();
    }

    public void recordReturn() {
        totalReturns.incrementAndGet();
    }

    public void recordError() {
        errorCount.incrementAndGet();
    }

    public int totalOrders() {
        return totalOrders.get();
    }

    public int totalProductViews() {
        return totalProductViews.get();
    }

    public int totalReturns() {
        return totalReturns.get();
    }

    public int errorCount() {
        return errorCount.get();
    }

    /**
     * The timestamp is the current instant as ISO-8601 text from Instant.toString, taken after all
     * four counters are read.
     */
    public MerchStoreReport generateReport() {
        MerchStoreReport report = new MerchStoreReport(
                totalOrders.get(), totalProductViews.get(), totalReturns.get(),
                errorCount.get(), Instant.now().toString()
        );
        log.info("Generated merch store report");
        return report;
    }
}
