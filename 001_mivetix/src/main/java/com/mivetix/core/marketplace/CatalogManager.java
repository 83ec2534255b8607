package com.mivetix.core.marketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CatalogManager {
    private static final Logger log = LoggerFactory.getLogger(CatalogManager.class);
    private final ConcurrentMap<String, MarketplaceItem> items = new ConcurrentHashMap<>();
    /**
     * Featured flags set since an item was added, kept apart from the record's own featured field.
     * featuredItems reads this map first, then the record's field.
     */
    private final ConcurrentMap<String, Boolean> featured = new ConcurrentHashMap<>();

    public record MarketplaceItem(String id, String name, String creatorId, String category,
                                  double price, double rating, int downloads, boolean featured,
                                  String version) {}

    public boolean addItem(MarketplaceItem item) {
        if (item == null || item.id() == null) return false;
        // putIfAbsent makes adding atomic. A duplicate id is rejected and the first item is kept.
        MarketplaceItem existing = items.putIfAbsent(item.id(), item);
        if (existing != null) return false;
        log.info("Added marketplace item: {}", item.id());
        return true;
    }

    public boolean removeItem(String itemId) {
        if (itemId == null) return false;
        MarketplaceItem removed = items.remove(itemId);
        // The flag is dropped even when no item was removed, so a re-added id starts out with its
        // own record's flag.
        featured.remove(itemId);
        if (removed != null) { log.info("Removed marketplace item: {}", itemId); return true; }
        return false;
    }

    public MarketplaceItem getItem(String itemId) {
        if (itemId == null) return null;
        return items.get(itemId);
    }

    public List<MarketplaceItem> allItems() {
        return List.copyOf(items.values());
    }

    public List<MarketplaceItem> itemsByCategory(String category) {
        if (category == null) return List.of();
        // Items with a null category never match.
        return items.values().stream().filter(i -> category.equals(i.category())).toList();
    }

    public List<MarketplaceItem> itemsByCreator(String creatorId) {
        if (creatorId == null) return List.of();
        return items.values().stream().filter(i -> creatorId.equals(i.creatorId())).toList();
    }

    public List<MarketplaceItem> featuredItems() {
        // Items never passed to setFeatured keep their own featured flag.
        return items.values().stream().filter(i -> featured.getOrDefault(i.id(), i.featured())).toList();
    }

    public void setFeatured(String itemId, boolean isFeatured) {
        // Only ids currently in the catalog can be flagged. Unknown ids are ignored without
        // logging.
        if (itemId == null || !items.containsKey(itemId)) return;
        featured.put(itemId, isFeatured);
        log.info("Item {} featured set to {}", itemId, isFeatured);
    }

    public int count() { return items.size(); }
}
