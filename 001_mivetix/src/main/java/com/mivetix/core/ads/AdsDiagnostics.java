/*
 * Atomic counters for ad impressions, clicks, conversions and errors across the whole ads flow,
 * with no per-ad breakdown; errors are also written to the log as warnings.
 */
package com.mivetix.core.ads;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the ads flow.
 */
public class AdsDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(AdsDiagnostics.class);

    private final AtomicLong impressions = new AtomicLong();
    private final AtomicLong clicks = new AtomicLong();
    private final AtomicLong conversions = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordImpression() { impressions.incrementAndGet(); }
    public void recordClick() { clicks.incrementAndGet(); }
    public void recordConversion() { conversions.incrementAndGet(); }

    /**
     * Each error both bumps the counter and writes a warning line naming its source and message.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("Ads error from {}: {}", source, message);
    }
}
