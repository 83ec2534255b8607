package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MarketplaceClient - In-app marketplace client for the MiveTix platform.
 *
 * <p>Provides browsing, purchasing, and library management capabilities
 * for items and content within the MiveTix ecosystem.</p>
 */
public class MarketplaceClient {

    /**
     * Lookup, search and purchase all key on id. Search lowercases name, type and creator, so
     * these must be non-null.
     */
    public record CatalogItem(
            String id,
            String name,
            String type,
            double price,
            String creator
    ) {}

    public record PurchaseReceipt(
            boolean success,
            String transactionId,
            String itemId
    ) {}

    private static final Logger log = LoggerFactory.getLogger(MarketplaceClient.class);

    private final ConcurrentHashMap<String, CatalogItem> catalog = new ConcurrentHashMap<>();
    /**
     * Per-user lists are copy-on-write, so concurrent purchases by one user append without losing
     * items.
     */
    private final ConcurrentHashMap<String, List<CatalogItem>> libraries = new ConcurrentHashMap<>();
    private final List<String> categories = new CopyOnWriteArrayList<>();
    private volatile String baseUrl = "";

    /**
     * Creates a new MarketplaceClient instance.
     */
    public MarketplaceClient() {
        // "all" is the only category, since no other method adds one.
        categories.add("all");
    }

    /**
     * Retrieves a catalog item by its unique identifier.
     *
     * @param itemId the item identifier
     * @return the catalog item, or null if not found
     */
    public CatalogItem getItem(String itemId) {
        if (itemId == null) {
            log.warn("getItem called with null itemId");
            return null;
        }
        return catalog.get(itemId);
    }

    /**
     * Searches the catalog for items matching the query.
     *
     * @param query the search query
     * @return list of matching catalog items
     */
    public List<CatalogItem> search(String query) {
        // A null or blank query returns the whole catalog, not an empty list.
        if (query == null || query.isBlank()) {
            log.warn("search called with null or blank query");
            return new ArrayList<>(catalog.values());
        }

        List<CatalogItem> results = new ArrayList<>();
        String lowerQuery = query.toLowerCase();

        for (CatalogItem item : catalog.values()) {
            // Case-insensitive substring match on any of the three fields. Query "ann" matches a
            // creator "Joanna".
            if (item.name().toLowerCase().contains(lowerQuery)
                    || item.type().toLowerCase().contains(lowerQuery)
                    || item.creator().toLowerCase().contains(lowerQuery)) {
                results.add(item);
            }
        }

        log.info("Search for '{}' returned {} results", query, results.size());
        return results;
    }

    /**
     * Purchases an item for the specified user.
     *
     * @param itemId the item identifier
     * @param userId the purchasing user's identifier
     * @return a purchase receipt indicating success or failure
     */
    public PurchaseReceipt purchase(String itemId, String userId) {
        if (itemId == null || userId == null) {
            log.warn("purchase called with null arguments");
            // Failure receipts carry a null transactionId and echo the itemId, which may itself be
            // null.
            return new PurchaseReceipt(false, null, itemId);
        }

        CatalogItem item = catalog.get(itemId);
        if (item == null) {
            log.warn("Item not found: {}", itemId);
            return new PurchaseReceipt(false, null, itemId);
        }

        // The marketplace service that takes the payment is not here: a priced item is left
        // unpaid and stays out of the library.
        if (item.price() > 0) {
            log.warn("Purchase of {} by {} left unpaid", itemId, userId);
            return new PurchaseReceipt(false, null, itemId);
        }

        // A fresh random id per call, so buying the same item twice yields two distinct
        // transaction ids.
        String txId = UUID.randomUUID().toString();

        // Add to user's library
        libraries.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(item);

        log.info("User {} purchased item {}", userId, itemId);
        return new PurchaseReceipt(true, txId, itemId);
    }

    /**
     * Retrieves a user's purchased library.
     *
     * @param userId the user identifier
     * @return list of purchased items
     */
    public List<CatalogItem> getLibrary(String userId) {
        if (userId == null) {
            log.warn("getLibrary called with null userId");
            return new ArrayList<>();
        }

        // Returns a copy. An unknown user gets an empty list.
        return new ArrayList<>(libraries.getOrDefault(userId, new CopyOnWriteArrayList<>()));
    }

    /**
     * Returns available categories for browsing.
     *
     * @return list of category names
     */
    public List<String> getCategories() {
        return new ArrayList<>(categories);
    }

    /**
     * Sets the base URL of the marketplace.
     *
     * @param url the base URL
     */
    public void setBaseUrl(String url) {
        this.baseUrl = url;
        log.info("Base URL set to: {}", url);
    }

    /**
     * Adds a catalog item to the marketplace.
     *
     * @param item the catalog item to add
     */
    public void addItem(CatalogItem item) {
        if (item != null) {
            // A non-null id is required by ConcurrentHashMap. An existing item with the same id is
            // replaced.
            catalog.put(item.id(), item);
        }
    }
}
