/*
 * Serves a small catalogue of assets seeded in the constructor and kept in a concurrent map by
 * asset id, alongside a fixed list of category names. Reads return copies wrapped as unmodifiable
 * lists, so callers cannot alter the shared map or list. Search matches asset names without regard
 * to case, and a download request succeeds only for a known asset and a non-null device id.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Marketplace asset library for web dashboard.
 * Browse assets, view library, download requests.
 */
public class MarketplaceLibrary {
    private static final Logger log = LoggerFactory.getLogger(MarketplaceLibrary.class);

    private final ConcurrentHashMap<String, AssetEntry> assets = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> categories = new CopyOnWriteArrayList<>();

    /**
     * Seeding runs once per instance, so each new library starts with the same three assets and
     * four categories.
     */
    public MarketplaceLibrary() {
        // Seed some assets
        assets.put("asset_1", new AssetEntry("asset_1", "Epic Sword", "model", "HeroStudio", "1.0"));
        assets.put("asset_2", new AssetEntry("asset_2", "Dragon Skin", "skin", "Artisan", "2.1"));
        assets.put("asset_3", new AssetEntry("asset_3", "Medieval Pack", "resource", "BuildTeam", "1.5"));

        categories.add("models");
        categories.add("skins");
        categories.add("resource_packs");
        categories.add("worlds");
    }

    public List<AssetEntry> getLibrary(String userId) {
        // The order follows the map's iteration, and the userId argument has no effect on the
        // result.
        return Collections.unmodifiableList(new ArrayList<>(assets.values()));
    }

    public AssetEntry getAsset(String assetId) {
        return assets.get(assetId);
    }

    public List<AssetEntry> searchAssets(String query) {
        // A null or blank query returns an empty list rather than every asset; "sword" matches
        // "Epic Sword" because both sides are lowercased.
        if (query == null || query.isBlank()) return List.of();
        return assets.values().stream()
                .filter(a -> a.name().toLowerCase().contains(query.toLowerCase()))
                .collect(Collectors.toList());
    }

    public boolean requestDownload(String assetId, String deviceId) {
        if (assetId == null || deviceId == null) return false;
        if (!assets.containsKey(assetId)) return false;
        log.info("Download requested: {} to {}", assetId, deviceId);
        return true;
    }

    public List<String> getCategories() {
        return Collections.unmodifiableList(new ArrayList<>(categories));
    }
}
