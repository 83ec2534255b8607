/*
 * Keeps an in-memory catalogue of marketplace entries keyed by plugin ID, with lookups by ID, by
 * featured flag, by exact category and by text search. Entries are immutable records, so a change
 * such as setFeatured stores a new record under the same ID. Each list returned is a snapshot that
 * later catalogue changes do not alter.
 */
package com.mivetix.core.pluginmarketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CatalogManager {
    private static final Logger log = LoggerFactory.getLogger(CatalogManager.class);

    public record MarketplacePlugin(String id, String name, String author, String category,
                                    String version, String mcVersion, double rating,
                                    int downloads, boolean featured, String description) {}

    private final Map<String, MarketplacePlugin> plugins = new ConcurrentHashMap<>();

    public boolean addPlugin(MarketplacePlugin plugin) {
        // A null entry or a null ID is refused, which lets search call id().toLowerCase() without
        // a null check.
        if (plugin == null || plugin.id() == null) return false;
        // putIfAbsent keeps the first entry for an ID; a second add with the same ID returns false
        // and leaves the stored entry in place.
        var existing = plugins.putIfAbsent(plugin.id(), plugin);
        if (existing != null) return false;
        log.info("Plugin added: {}", plugin.id());
        return true;
    }

    public boolean removePlugin(String pluginId) {
        var removed = plugins.remove(pluginId);
        if (removed != null) {
            log.info("Plugin removed: {}", pluginId);
            return true;
        }
        return false;
    }

    public MarketplacePlugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    public List<MarketplacePlugin> allPlugins() {
        return List.copyOf(plugins.values());
    }

    public List<MarketplacePlugin> featuredPlugins() {
        return plugins.values().stream()
            .filter(MarketplacePlugin::featured)
            .collect(Collectors.toUnmodifiableList());
    }

    public List<MarketplacePlugin> pluginsByCategory(String category) {
        if (category == null) return List.of();
        return plugins.values().stream()
            .filter(p -> category.equals(p.category()))
            .collect(Collectors.toUnmodifiableList());
    }

    public void setFeatured(String pluginId, boolean featured) {
        var existing = plugins.get(pluginId);
        if (existing != null) {
            // Every other component is copied from the stored record; an unknown ID is ignored.
            var updated = new MarketplacePlugin(existing.id(), existing.name(), existing.author(),
                existing.category(), existing.version(), existing.mcVersion(),
                existing.rating(), existing.downloads(), featured, existing.description());
            plugins.put(pluginId, updated);
        }
    }

    public int count() { return plugins.size(); }

    public List<MarketplacePlugin> search(String query) {
        if (query == null || query.isBlank()) return List.of();
        // Case-insensitive substring search over ID, name and description: the query "Chat"
        // becomes "chat" and matches an ID such as "betterchat". A blank query returns nothing
        // rather than everything.
        String lower = query.toLowerCase();
        return plugins.values().stream()
            .filter(p -> p.id().toLowerCase().contains(lower)
                || (p.name() != null && p.name().toLowerCase().contains(lower))
                || (p.description() != null && p.description().toLowerCase().contains(lower)))
            .collect(Collectors.toUnmodifiableList());
    }
}
