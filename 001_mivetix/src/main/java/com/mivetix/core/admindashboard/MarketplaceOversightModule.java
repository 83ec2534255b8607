/*
 * Keeps marketplace assets by asset id, plus user reports grouped by asset id, and answers
 * moderation queries over them. Approving or rejecting an asset replaces the stored asset with a
 * copy carrying the new status. The stats and counts are worked out again from the maps on every
 * call.
 */
package com.mivetix.core.admindashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class MarketplaceOversightModule {

    private static final Logger log = LoggerFactory.getLogger(MarketplaceOversightModule.class);

    private final Map<String, AssetSummary> assets = new ConcurrentHashMap<>();
    /**
     * Reports are stored under any asset id, even one that is not in assets.
     */
    private final Map<String, List<ReportSummary>> assetReports = new ConcurrentHashMap<>();

    public void addAsset(AssetSummary asset) {
        assets.put(asset.assetId(), asset);
    }

    public void addAssetReport(String assetId, ReportSummary report) {
        // The list for an id is created when its first report arrives.
        assetReports.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>()).add(report);
    }

    public List<AssetSummary> getPendingApprovals() {
        return assets.values().stream()
                .filter(a -> "PENDING".equals(a.status()))
                .collect(Collectors.toList());
    }

    /**
     * Sets APPROVED whatever the current status and returns false only for an unknown id.
     */
    public boolean approveAsset(String assetId) {
        AssetSummary existing = assets.get(assetId);
        if (existing != null) {
            assets.put(assetId, new AssetSummary(assetId, existing.name(), existing.creatorId(), "APPROVED", existing.submittedAt()));
            log.info("Asset {} approved", assetId);
            return true;
        }
        return false;
    }

    /**
     * The reason is only written to the log, and the stored asset keeps no record of it.
     */
    public boolean rejectAsset(String assetId, String reason) {
        AssetSummary existing = assets.get(assetId);
        if (existing != null) {
            assets.put(assetId, new AssetSummary(assetId, existing.name(), existing.creatorId(), "REJECTED", existing.submittedAt()));
            log.info("Asset {} rejected: {}", assetId, reason);
            return true;
        }
        return false;
    }

    /**
     * Returns the stored list itself, so reports added later show up in it. An id with no reports
     * gives an empty immutable list.
     */
    public List<ReportSummary> getAssetReports(String assetId) {
        return assetReports.getOrDefault(assetId, List.of());
    }

    /**
     * Each status count is a separate pass over the map, so the numbers can disagree while assets
     * are changing. Statuses other than APPROVED, PENDING and FLAGGED count only in total.
     */
    public MarketplaceStats getMarketplaceStats() {
        int total = assets.size();
        int published = (int) assets.values().stream().filter(a -> "APPROVED".equals(a.status())).count();
        int pending = (int) assets.values().stream().filter(a -> "PENDING".equals(a.status())).count();
        int flagged = (int) assets.values().stream().filter(a -> "FLAGGED".equals(a.status())).count();
        return new MarketplaceStats(total, published, pending, flagged, 0L);
    }

    public int getTotalAssets() {
        return assets.size();
    }

    /**
     * Counts asset ids that have at least one report, not the reports themselves: three reports on
     * one asset count as 1.
     */
    public int getReportedAssets() {
        return (int) assetReports.values().stream().filter(l -> !l.isEmpty()).count();
    }
}
