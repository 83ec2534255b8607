/*
 * Totals of campaigns, impressions, clicks and errors for a report.
 */
package com.mivetix.core.advertising;

public record AdvertisingReport(long totalCampaigns, long totalImpressions, long totalClicks, long errorCount) {}
