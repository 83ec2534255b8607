/*
 * Records which catalog items each player has bought, with per-item revenue and the price each
 * player paid. purchase looks the item up in the catalog, refuses a repeat, then adds the item to
 * the player's list and the price to the item's revenue; refund undoes both using the stored
 * price, after which the player may buy the item again.
 */
package com.mivetix.core.marketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PurchaseManager {
    private static final Logger log = LoggerFactory.getLogger(PurchaseManager.class);
    /**
     * Player id to the item ids that player currently owns; refunded items are removed.
     */
    private final ConcurrentMap<String, List<String>> playerPurchases = new ConcurrentHashMap<>();
    private final CatalogManager catalog;
    private final ConcurrentMap<String, Double> revenue = new ConcurrentHashMap<>();
    /**
     * Keyed by List.of(player, item); lists compare by their elements, so refund finds the entry
     * with a new list of the same two ids.
     */
    private final ConcurrentMap<List<String>, Double> pricePaid = new ConcurrentHashMap<>();

    public record PurchaseResult(boolean success, String transactionId, String message) {}

    public PurchaseManager(CatalogManager catalog) {
        this.catalog = catalog;
    }

    public PurchaseResult purchase(String playerId, String itemId) {
        if (playerId == null || itemId == null) return new PurchaseResult(false, null, "Invalid player or item ID");
        CatalogManager.MarketplaceItem item = catalog.getItem(itemId);
        if (item == null) return new PurchaseResult(false, null, "Item not found: " + itemId);

        List<String> purchases = playerPurchases.computeIfAbsent(playerId, k -> new ArrayList<>());
        if (purchases.contains(itemId)) return new PurchaseResult(false, null, "Already purchased: " + itemId);

        purchases.add(itemId);
        // The id is only returned to the caller and is not stored.
        String transactionId = UUID.randomUUID().toString();
        // For example, two buyers at 5.0 make the item's revenue 10.0, and one refund brings it
        // back to 5.0.
        revenue.merge(itemId, item.price(), Double::sum);
        pricePaid.put(List.of(playerId, itemId), item.price());
        log.info("Player {} purchased item {} (${})", playerId, itemId, item.price());
        return new PurchaseResult(true, transactionId, "Purchase successful");
    }

    public boolean refund(String playerId, String itemId) {
        if (playerId == null || itemId == null) return false;
        List<String> purchases = playerPurchases.get(playerId);
        if (purchases != null && purchases.remove(itemId)) {
            // The amount subtracted is the price paid, even if the item has left the catalog since.
            revenue.merge(itemId, -pricePaid.remove(List.of(playerId, itemId)), Double::sum);
            log.info("Refund issued for player {} on item {}", playerId, itemId);
            return true;
        }
        return false;
    }

    public List<String> getPurchases(String playerId) {
        if (playerId == null) return List.of();
        List<String> purchases = playerPurchases.get(playerId);
        if (purchases == null) return List.of();
        return List.copyOf(purchases);
    }

    public boolean hasPurchased(String playerId, String itemId) {
        if (playerId == null || itemId == null) return false;
        List<String> purchases = playerPurchases.get(playerId);
        return purchases != null && purchases.contains(itemId);
    }

    /**
     * Counts current ownerships, so refunds lower it.
     */
    public int totalPurchases() {
        return playerPurchases.values().stream().mapToInt(List::size).sum();
    }

    public double totalRevenue() {
        return revenue.values().stream().mapToDouble(Double::doubleValue).sum();
    }
}
