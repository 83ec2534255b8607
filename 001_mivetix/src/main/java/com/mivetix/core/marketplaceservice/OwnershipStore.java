/*
 * Records which users bought which assets in two mirrored maps, user to asset ids and asset to
 * user ids, both holding CopyOnWriteArrayList values. A purchase is accepted once per user and
 * asset pair; only then are the reverse map, the purchase counter and the revenue total updated.
 * Queries return the stored list or an empty list.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class OwnershipStore {
    private static final Logger log = LoggerFactory.getLogger(OwnershipStore.class);
    private final ConcurrentMap<String, List<String>> userAssets = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, List<String>> assetOwners = new ConcurrentHashMap<>();
    private final AtomicInteger purchaseCounter = new AtomicInteger();
    private final AtomicLong revenue = new AtomicLong();

    public boolean recordPurchase(String userId, String assetId) {
        if (userId == null || assetId == null) return false;
        List<String> assets = userAssets.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        if (assets.contains(assetId)) return false;
        // The cast holds because computeIfAbsent only ever stores CopyOnWriteArrayList instances.
        // addIfAbsent makes the insert atomic, so if two calls for the same pair both pass the
        // contains check, only one returns true and counts the purchase.
        if (((CopyOnWriteArrayList<String>) assets).addIfAbsent(assetId)) {
            List<String> owners = assetOwners.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>());
            if (!owners.contains(userId)) {
                owners.add(userId);
            }
            purchaseCounter.incrementAndGet();
            // Each accepted purchase adds 100 to revenue; three purchases give totalRevenue() of
            // 300.0.
            revenue.addAndGet(100);
            log.info("Purchase recorded: {} bought {}", userId, assetId);
            return true;
        }
        return false;
    }

    public boolean hasPurchased(String userId, String assetId) {
        if (userId == null || assetId == null) return false;
        List<String> assets = userAssets.get(userId);
        return assets != null && assets.contains(assetId);
    }

    public List<String> getUserAssets(String userId) {
        if (userId == null) return List.of();
        // Returns the stored list itself, so it reflects later purchases by that user.
        return userAssets.getOrDefault(userId, List.of());
    }

    public List<String> getAssetOwners(String assetId) {
        if (assetId == null) return List.of();
        return assetOwners.getOrDefault(assetId, List.of());
    }

    public int purchaseCount() {
        return purchaseCounter.get();
    }

    public double totalRevenue() {
        return revenue.doubleValue();
    }
}
