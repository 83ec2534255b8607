/*
 * Tracks referral clicks and conversions by link id in memory, separately from the commission
 * engine, and derives a per-link conversion rate from them. Clicks are counted per link and in a
 * total; conversions are stored as records per link with no commission.
 */
package com.mivetix.core.affiliate;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ConversionTracker {

    private static final Logger log = LoggerFactory.getLogger(ConversionTracker.class);

    private final Map<String, List<ConversionRecord>> conversions = new ConcurrentHashMap<>();
    private final AtomicInteger totalConversions = new AtomicInteger(0);
    private final AtomicLong totalClicks = new AtomicLong(0);
    /**
     * Click counts per link, created on the first click; getConversionRate reads them.
     */
    private final Map<String, AtomicInteger> linkClicks = new ConcurrentHashMap<>();

    public void trackClick(String linkId) {
        totalClicks.incrementAndGet();
        linkClicks.computeIfAbsent(linkId, k -> new AtomicInteger(0)).incrementAndGet();
        log.debug("Tracked click for link {}", linkId);
    }

    /**
     * The record has its own random id, separate from any id the commission engine makes, zero
     * commission and status "tracked".
     */
    public ConversionRecord trackConversion(String linkId, String userId, double amount) {
        String conversionId = UUID.randomUUID().toString();
        ConversionRecord record = new ConversionRecord(conversionId, linkId, userId, amount, 0.0,
                Instant.now(), "tracked");
        conversions.computeIfAbsent(linkId, k -> new CopyOnWriteArrayList<>()).add(record);
        totalConversions.incrementAndGet();
        log.info("Tracked conversion {} for link {}", conversionId, linkId);
        return record;
    }

    /**
     * Returns the live stored list, or an immutable empty list for an unknown link.
     */
    public List<ConversionRecord> getConversions(String linkId) {
        return conversions.getOrDefault(linkId, List.of());
    }

    /**
     * Divides stored conversions by clicks; for example, 3 conversions over 60 clicks give 0.05.
     * With no clicks the rate is 0.0 even if conversions exist.
     */
    public double getConversionRate(String linkId) {
        long clicks = linkClicks.getOrDefault(linkId, new AtomicInteger(0)).get();
        int convs = conversions.getOrDefault(linkId, List.of()).size();
        if (clicks == 0) {
            return 0.0;
        }
        return (double) convs / clicks;
    }

    public int getTotalConversions() {
        return totalConversions.get();
    }
}
