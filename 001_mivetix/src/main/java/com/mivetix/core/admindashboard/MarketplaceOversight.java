/*
 * Assets awaiting approval plus totals of all and reported assets.
 */
package com.mivetix.core.admindashboard;

import java.util.List;

public record MarketplaceOversight(List<AssetSummary> pendingApprovals, int totalAssets, int reportedAssets) {}
