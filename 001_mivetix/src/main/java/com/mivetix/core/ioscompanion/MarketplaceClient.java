/*
 * Offers a fixed catalogue of three seeded items keyed by id, and records purchases by item id
 * once the AppStore accepts payment. browse and search read the catalogue map. purchase checks the
 * id, asks the store to pay, then appends the id and returns a receipt with a random UUID
 * transaction id.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class MarketplaceClient {
    private static final Logger log = LoggerFactory.getLogger(MarketplaceClient.class);
    private final ConcurrentHashMap<String, StoreItem> items = new ConcurrentHashMap<>();
    /**
     * Holds one entry per successful purchase, so buying the same item twice lists its id twice.
     */
    private final CopyOnWriteArrayList<String> purchases = new CopyOnWriteArrayList<>();
    private final AppStore store;
    private int cacheSize;

    public MarketplaceClient(AppStore store) {
        this.store = store;
        items.put("item_1", new StoreItem("item_1", "Hero Cape", "cosmetic", 9.99, "cape.png"));
        items.put("item_2", new StoreItem("item_2", "Texture Pack", "resource", 4.99, "texture.png"));
        items.put("item_3", new StoreItem("item_3", "World Template", "world", 14.99, "world.png"));
        // Taken once here, so it is 3 for the seeded catalogue.
        cacheSize = items.size();
    }

    public List<StoreItem> browse() {
        // Returns a copy in the map's iteration order, which need not match the order the items
        // were put in.
        return Collections.unmodifiableList(new ArrayList<>(items.values()));
    }

    /**
     * A null or unknown id, or an item the store reports unpaid, gives a failed receipt with no
     * transaction id, echoing the given id; nothing is recorded.
     */
    public PurchaseReceipt purchase(String itemId) {
        if (itemId == null || !items.containsKey(itemId)) return new PurchaseReceipt(false, null, itemId);
        if (!store.pay(items.get(itemId))) return new PurchaseReceipt(false, null, itemId);
        String transactionId = UUID.randomUUID().toString();
        purchases.add(itemId);
        log.info("Item purchased: {} (tx: {})", itemId, transactionId);
        return new PurchaseReceipt(true, transactionId, itemId);
    }

    public List<String> getPurchases() {
        // A read-only view over the live list, so purchases made later show up in it.
        return Collections.unmodifiableList(purchases);
    }

    public StoreItem getItem(String itemId) { return items.get(itemId); }

    public List<StoreItem> search(String query) {
        if (query == null || query.isBlank()) return List.of();
        // Matching is a case-insensitive substring test on name() only. "pack" finds "Texture
        // Pack", while "cosmetic" finds nothing.
        return items.values().stream()
                .filter(i -> i.name().toLowerCase().contains(query.toLowerCase()))
                .collect(Collectors.toList());
    }

    public int getCacheSize() { return cacheSize; }
}
