/*
 * Serves a fixed in-memory catalogue built in the constructor: five categories with three items
 * each. Every item also has a detail record under the same id. Browsing, search and the featured
 * list filter the item list in insertion order and return unmodifiable lists.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class MarketplaceBrowserUI {

    private static final Logger log = LoggerFactory.getLogger(MarketplaceBrowserUI.class);

    public record UIItem(String id, String name, String category, String thumbnail, double price) {}
    public record UIItemDetail(String id, String name, String description, String creator, double price, String version, double rating) {}

    private final CopyOnWriteArrayList<UIItem> items = new CopyOnWriteArrayList<>();
    private final Map<String, UIItemDetail> itemDetails = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> categories = new CopyOnWriteArrayList<>();
    private String viewMode = "grid";

    public MarketplaceBrowserUI() {
        // The order of categories sets the order of items, so browse, search and featured results
        // follow it.
        categories.addAll(List.of("skins", "maps", "mods", "texture_packs", "addons"));
        // Sample items
        for (String cat : categories) {
            for (int i = 0; i < 3; i++) {
                // Ids look like "skins_0". Names capitalise the category and count from 1, e.g.
                // "Skins 1", and prices are 0.99, 1.99 and 2.99 by index.
                String id = cat + "_" + i;
                items.add(new UIItem(id, cat.substring(0, 1).toUpperCase() + cat.substring(1) + " " + (i + 1), cat, cat + "_thumb_" + i + ".png", 0.99 + i));
                // Details repeat the id, name and price, and add versions "1.0.0" to "1.0.2" and
                // ratings 4.0, 4.5 and 5.0 by index.
                itemDetails.put(id, new UIItemDetail(id, cat.substring(0, 1).toUpperCase() + cat.substring(1) + " " + (i + 1), "A great " + cat + " item", "Creator_" + i, 0.99 + i, "1.0." + i, 4.0 + i * 0.5));
            }
        }
    }

    public List<UIItem> browseCategory(String category) {
        if (category == null) {
            return List.of();
        }
        // The category must match exactly, case included. An unknown category gives an empty list.
        return items.stream()
                .filter(item -> item.category().equals(category))
                .collect(Collectors.toUnmodifiableList());
    }

    public List<UIItem> search(String query) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        String lower = query.toLowerCase();
        // Example: query "map" matches all three maps items through their category.
        return items.stream()
                .filter(item -> item.name().toLowerCase().contains(lower) || item.category().toLowerCase().contains(lower))
                .collect(Collectors.toUnmodifiableList());
    }

    public UIItemDetail getItemDetails(String itemId) {
        if (itemId == null) {
            return null;
        }
        return itemDetails.get(itemId);
    }

    public List<String> getCategories() {
        return List.copyOf(categories);
    }

    public List<UIItem> getFeatured() {
        // Only items priced 1.99 and 2.99 pass, and the first four in order are skins_1, skins_2,
        // maps_1 and maps_2.
        return items.stream()
                .filter(item -> item.price() > 1.5)
                .limit(4)
                .collect(Collectors.toUnmodifiableList());
    }

    public void setViewMode(String mode) {
        if (mode == null) {
            log.warn("Attempted to set view mode to null");
            return;
        }
        // Any non-null mode is stored; it is not checked against a list of modes.
        this.viewMode = mode;
        log.info("Set view mode to: {}", mode);
    }
}
