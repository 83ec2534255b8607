/*
 * Searches the catalog by text, category or price range and keeps the 20 most recent distinct
 * search keys, newest first, with a count of all searches made. Each search reads the catalog
 * afresh, so results follow later catalog changes.
 */
package com.mivetix.core.marketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

public class SearchManager {
    private static final Logger log = LoggerFactory.getLogger(SearchManager.class);
    private final CatalogManager catalog;
    private final LinkedList<String> recentSearches = new LinkedList<>();
    private static final int MAX_RECENT = 20;
    private int searchCount = 0;

    public SearchManager(CatalogManager catalog) {
        this.catalog = catalog;
    }

    public List<CatalogManager.MarketplaceItem> search(String query) {
        // A null or blank query returns nothing and is not recorded.
        if (query == null || query.isBlank()) return List.of();
        trackSearch(query);
        String lower = query.toLowerCase();
        // A case-insensitive substring match on name, category or creator id; for example the
        // query "ax" matches the name "Max Tools".
        List<CatalogManager.MarketplaceItem> results = catalog.allItems().stream()
                .filter(i -> i.name().toLowerCase().contains(lower)
                        || i.category().toLowerCase().contains(lower)
                        || i.creatorId().toLowerCase().contains(lower))
                .toList();
        log.debug("Search for '{}' returned {} results", query, results.size());
        return results;
    }

    public List<CatalogManager.MarketplaceItem> searchByCategory(String category) {
        if (category == null) return List.of();
        // Recorded as "category:" plus the name, while the catalog's own match is exact and
        // case-sensitive.
        trackSearch("category:" + category);
        return catalog.itemsByCategory(category);
    }

    public List<CatalogManager.MarketplaceItem> searchByPriceRange(double min, double max) {
        // Both bounds are inclusive; a min above max returns nothing and is not recorded.
        if (min > max) return List.of();
        trackSearch("price:" + min + "-" + max);
        return catalog.allItems().stream()
                .filter(i -> i.price() >= min && i.price() <= max)
                .toList();
    }

    public List<String> recentSearches() {
        synchronized (recentSearches) { return List.copyOf(recentSearches); }
    }

    public void clearHistory() {
        synchronized (recentSearches) { recentSearches.clear(); searchCount = 0; }
        log.info("Search history cleared");
    }

    public int searchCount() { return searchCount; }

    private void trackSearch(String query) {
        // Every search counts, including repeats. The counter is updated under the lock.
        synchronized (recentSearches) {
            searchCount++;
            // A repeated key moves to the front instead of appearing twice: history [a, b, c] and
            // a search for b give [b, a, c].
            recentSearches.remove(query);
            recentSearches.addFirst(query);
            if (recentSearches.size() > MAX_RECENT) recentSearches.removeLast();
        }
    }
}
