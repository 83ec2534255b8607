/*
 * Counts advertising events in memory: overall totals for campaigns, impressions, clicks and
 * errors, plus impression and click counts per campaign id. The console reads the per-campaign
 * counts for analytics, and the totals go into a report. Every counter is an atomic value and the
 * per-campaign maps are concurrent, so recording from several threads does not lose counts.
 */
package com.mivetix.core.advertising;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AdvertisingDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(AdvertisingDiagnostics.class);

    private final AtomicLong campaignCount = new AtomicLong();
    private final AtomicLong impressionCount = new AtomicLong();
    private final AtomicLong clickCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    /**
     * Per-campaign counters are created on the first event for an id; a null campaign id cannot be
     * stored, since ConcurrentHashMap rejects null keys.
     */
    private final Map<String, AtomicLong> campaignImpressions = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> campaignClicks = new ConcurrentHashMap<>();

    public void recordCampaignCreated() { campaignCount.incrementAndGet(); }

    /** Counted in the total and for the campaign. */
    public void recordImpression(String campaignId) {
        impressionCount.incrementAndGet();
        campaignImpressions.computeIfAbsent(campaignId, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordClick(String campaignId) {
        clickCount.incrementAndGet();
        campaignClicks.computeIfAbsent(campaignId, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Advertising error from {}: {}", source, message);
    }

    public long totalCampaigns() { return campaignCount.get(); }
    public long totalImpressions() { return impressionCount.get(); }
    public long totalClicks() { return clickCount.get(); }
    /**
     * An id with no events gives 0; the temporary counter used as the default is not added to the
     * map.
     */
    public long impressions(String campaignId) { return campaignImpressions.getOrDefault(campaignId, new AtomicLong()).get(); }
    public long clicks(String campaignId) { return campaignClicks.getOrDefault(campaignId, new AtomicLong()).get(); }
    public long errorCount() { return errorCount.get(); }

    /**
     * The report carries only the four totals; each is read separately, so events recorded while
     * it is built may show in some counts and not others.
     */
    public AdvertisingReport generateReport() {
        return new AdvertisingReport(
                campaignCount.get(),
                impressionCount.get(),
                clickCount.get(),
                errorCount.get()
        );
    }
}
