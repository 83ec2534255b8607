/*
 * Validates arguments, applies marketplace rules, then delegates to the stores: publishing
 * requires a verified creator, purchasing requires an existing asset not yet owned, and reviewing
 * requires ownership. Diagnostics are updated only after the underlying store reports success.
 * Library and version views are assembled from ownership ids and the current catalog entry.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;

/**
 * Coordinates catalog, creators, ownership and reviews, and counts publishes, purchases and
 * reviews in the diagnostics; it keeps no state of its own.
 */
public class MarketplaceServiceManager {
    private static final Logger log = LoggerFactory.getLogger(MarketplaceServiceManager.class);
    private final AssetCatalog assetCatalog;
    private final CreatorRegistry creatorRegistry;
    private final OwnershipStore ownershipStore;
    private final ReviewModerator reviewModerator;
    private final MarketplaceServiceDiagnostics diagnostics;

    public MarketplaceServiceManager(AssetCatalog assetCatalog, CreatorRegistry creatorRegistry,
                                     OwnershipStore ownershipStore, ReviewModerator reviewModerator,
                                     MarketplaceServiceDiagnostics diagnostics) {
        this.assetCatalog = assetCatalog;
        this.creatorRegistry = creatorRegistry;
        this.ownershipStore = ownershipStore;
        this.reviewModerator = reviewModerator;
        this.diagnostics = diagnostics;
    }

    public CreatorRegistry getCreatorRegistry() { return creatorRegistry; }

    public MarketplaceAsset getAsset(String assetId) {
        if (assetId == null) return null;
        return assetCatalog.getAsset(assetId);
    }

    public List<MarketplaceAsset> searchAssets(String query) {
        if (query == null) return List.of();
        return assetCatalog.search(query);
    }

    public boolean publishAsset(String creatorId, MarketplaceAsset asset) {
        if (creatorId == null || asset == null) return false;
        // Unknown creators count as unverified and are refused before the catalog is touched.
        if (!creatorRegistry.isVerified(creatorId)) return false;
        boolean added = assetCatalog.addAsset(asset);
        if (added) {
            diagnostics.recordPublish();
            log.info("Asset published by creator {}: {}", creatorId, asset.id());
        }
        return added;
    }

    public PurchaseResult purchaseAsset(String userId, String assetId) {
        if (userId == null || assetId == null) {
            return new PurchaseResult(false, null, "Invalid parameters");
        }
        MarketplaceAsset asset = assetCatalog.getAsset(assetId);
        if (asset == null) {
            return new PurchaseResult(false, null, "Asset not found");
        }
        // This early check produces the "Already owned" message; recordPurchase repeats the check,
        // so a concurrent purchase of the same pair ends in "Purchase failed" instead.
        if (ownershipStore.hasPurchased(userId, assetId)) {
            return new PurchaseResult(false, null, "Already owned");
        }
        // The transaction id is generated before recording but returned only on success; failed
        // purchases carry a null id.
        String txnId = UUID.randomUUID().toString();
        boolean recorded = ownershipStore.recordPurchase(userId, assetId);
        if (recorded) {
            diagnostics.recordPurchase();
            log.info("Asset purchased: {} bought {} (txn: {})", userId, assetId, txnId);
            return new PurchaseResult(true, txnId, "Purchase successful");
        }
        return new PurchaseResult(false, null, "Purchase failed");
    }

    public List<MarketplaceAsset> getLibrary(String userId) {
        if (userId == null) return List.of();
        List<String> assetIds = ownershipStore.getUserAssets(userId);
        // Ids whose asset is no longer in the catalog map to null and are dropped, so a user
        // owning ids a and b, with b removed, sees only a.
        return assetIds.stream()
                .map(assetCatalog::getAsset)
                .filter(a -> a != null)
                .toList();
    }

    public boolean submitReview(String userId, String assetId, int rating, String comment) {
        if (userId == null || assetId == null) return false;
        // Only buyers may review; the moderator enforces the 1 to 5 rating range and returns null
        // outside it, so false is returned and no review is counted.
        if (!ownershipStore.hasPurchased(userId, assetId)) return false;
        ReviewRecord record = reviewModerator.submitReview(userId, assetId, rating, comment);
        if (record != null) diagnostics.recordReview();
        return record != null;
    }

    public List<AssetVersion> getAssetVersions(String assetId) {
        if (assetId == null) return List.of();
        MarketplaceAsset asset = assetCatalog.getAsset(assetId);
        if (asset == null) return List.of();
        // Always a single entry built from the current asset, with the fixed text "Initial
        // version" and 0L as its last value.
        return List.of(new AssetVersion(assetId, asset.version(), "Initial version", asset.createdAt(), 0L));
    }

    public boolean deprecateAsset(String assetId) {
        if (assetId == null) return false;
        MarketplaceAsset asset = assetCatalog.getAsset(assetId);
        if (asset == null) return false;
        // Copies every field of the current asset and puts "deprecated" in the slot between price
        // and createdAt.
        MarketplaceAsset deprecated = new MarketplaceAsset(
                asset.id(), asset.name(), asset.description(), asset.creatorId(),
                asset.category(), asset.version(), asset.price(),
                "deprecated", asset.createdAt()
        );
        // Fails if the asset was removed after the lookup, since updateAsset only replaces
        // existing ids.
        return assetCatalog.updateAsset(assetId, deprecated);
    }
}
