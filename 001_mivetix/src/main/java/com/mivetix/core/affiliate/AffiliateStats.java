/*
 * One affiliate's clicks, conversions, conversion rate, earnings, active links and number of
 * payouts.
 */
package com.mivetix.core.affiliate;

public record AffiliateStats(String affiliateId, int totalClicks, int totalConversions, double conversionRate,
                             double totalEarned, double pendingBalance, int activeLinks, int payoutCount) {}
