/*
 * Per-ad counts of impressions, clicks and conversions, each in its own concurrent map keyed by ad
 * id; every record call adds one and every query returns the current count.
 */
package com.mivetix.core.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Impressions, clicks and conversions of each ad, by ad id.
 */
public class AnalyticsManager {

    private final Map<String, Integer> impressions = new ConcurrentHashMap<>();
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private final Map<String, Integer> conversions = new ConcurrentHashMap<>();

    /**
     * merge stores 1 for an ad's first impression and adds 1 atomically after that, so concurrent
     * calls do not lose counts.
     */
    public void recordImpression(String adId, String placementId) {
        impressions.merge(adId, 1, Integer::sum);
    }

    public void recordClick(String adId, String placementId) {
        clicks.merge(adId, 1, Integer::sum);
    }

    public void recordConversion(String adId) {
        conversions.merge(adId, 1, Integer::sum);
    }

    /**
     * An ad with no recorded events reads as 0, never null.
     */
    public int impressions(String adId) { return impressions.getOrDefault(adId, 0); }
    public int clicks(String adId) { return clicks.getOrDefault(adId, 0); }
    public int conversions(String adId) { return conversions.getOrDefault(adId, 0); }
}
