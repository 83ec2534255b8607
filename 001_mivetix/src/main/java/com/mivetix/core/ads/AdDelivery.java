/*
 * Which ad to show, from which campaign, where, and its URL.
 */
package com.mivetix.core.ads;

public record AdDelivery(String adId, String campaignId, String url, String placementId) {}
