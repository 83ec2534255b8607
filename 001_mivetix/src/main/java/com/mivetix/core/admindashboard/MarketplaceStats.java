/*
 * Marketplace asset counts by state, plus total downloads across assets.
 */
package com.mivetix.core.admindashboard;

public record MarketplaceStats(int totalAssets, int published, int pending, int flagged, long totalDownloads) {}
