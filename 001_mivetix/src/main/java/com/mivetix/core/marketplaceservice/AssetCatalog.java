/*
 * Holds marketplace assets in a concurrent map keyed by asset id, with add, replace, remove,
 * lookup and filtering by text, category or creator. A separate atomic counter moves only when an
 * add or remove actually changes the map, so count() follows the number of stored assets without
 * scanning. Lookups and filters read the map directly and return lists built at call time.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetCatalog {
    private static final Logger log = LoggerFactory.getLogger(AssetCatalog.class);
    /**
     * Keyed by asset.id(); a null id is rejected on add, so no entry is ever stored under a null
     * key.
     */
    private final ConcurrentMap<String, MarketplaceAsset> assets = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public boolean addAsset(MarketplaceAsset asset) {
        if (asset == null || asset.id() == null) return false;
        // putIfAbsent keeps the first asset for an id; a duplicate id returns false and leaves the
        // counter unchanged.
        if (assets.putIfAbsent(asset.id(), asset) == null) {
            counter.incrementAndGet();
            log.info("Asset added: {}", asset.id());
            return true;
        }
        return false;
    }

    public MarketplaceAsset getAsset(String assetId) {
        if (assetId == null) return null;
        return assets.get(assetId);
    }

    public boolean updateAsset(String assetId, MarketplaceAsset asset) {
        if (assetId == null || asset == null) return false;
        // replace succeeds only when the id is already present, so updating an unknown id returns
        // false rather than adding it, and the counter is untouched.
        if (assets.replace(assetId, asset) == null) return false;
        log.info("Asset updated: {}", assetId);
        return true;
    }

    public boolean removeAsset(String assetId) {
        if (assetId == null) return false;
        MarketplaceAsset removed = assets.remove(assetId);
        if (removed != null) {
            counter.decrementAndGet();
            log.info("Asset removed: {}", assetId);
            return true;
        }
        return false;
    }

    public List<MarketplaceAsset> search(String query) {
        if (query == null || query.isBlank()) return List.of();
        // Query, name and description are all lowercased, so "Tree" matches a name of "Oak tree
        // pack"; a blank query such as "  " returns an empty list instead of matching everything.
        String lower = query.toLowerCase();
        return assets.values().stream()
                .filter(a -> a.name().toLowerCase().contains(lower) ||
                             a.description().toLowerCase().contains(lower))
                .toList();
    }

    public List<MarketplaceAsset> getByCategory(String category) {
        // Category matching is exact and case-sensitive, unlike search.
        if (category == null) return List.of();
        return assets.values().stream()
                .filter(a -> category.equals(a.category()))
                .toList();
    }

    public List<MarketplaceAsset> getByCreator(String creatorId) {
        if (creatorId == null) return List.of();
        return assets.values().stream()
                .filter(a -> creatorId.equals(a.creatorId()))
                .toList();
    }

    public int count() {
        return counter.get();
    }
}
