/*
 * One campaign's traffic, click-through rate, spend and cost per click.
 */
package com.mivetix.core.advertising;

public record CampaignAnalytics(String campaignId, long impressions, long clicks, double clickThroughRate,
                                double spent, double costPerClick) {}
