/*
 * Keeps published extensions in memory, keyed by id, and answers lookups and filtered listings
 * over them. Registering an id that is already present replaces the entry. The store manager
 * checks for an existing id before it calls register, and the installation and update code read
 * entries through get and search.
 */
package com.mivetix.core.extensionstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionRegistry {

    private static final Logger log = LoggerFactory.getLogger(ExtensionRegistry.class);

    /**
     * Keyed by extension id. The concurrent map lets lookups and streams run while other threads
     * register or remove entries.
     */
    private final ConcurrentHashMap<String, Extension> store = new ConcurrentHashMap<>();

    public void register(Extension extension) {
        store.put(extension.id(), extension);
        log.debug("Extension registered: {} v{}", extension.id(), extension.version());
    }

    public void unregister(String extensionId) {
        store.remove(extensionId);
        log.debug("Extension unregistered: {}", extensionId);
    }

    public Extension get(String extensionId) {
        return store.get(extensionId);
    }

    /**
     * A null or blank query returns a snapshot of every entry. Otherwise the match is a
     * case-insensitive substring test on name, description or category, so "ui" matches the
     * category "UI Tools".
     */
    public List<Extension> search(String query) {
        if (query == null || query.isBlank()) {
            return List.copyOf(store.values());
        }
        String lower = query.toLowerCase();
        return store.values().stream()
                .filter(e -> e.name().toLowerCase().contains(lower)
                        || e.description().toLowerCase().contains(lower)
                        || e.category().toLowerCase().contains(lower))
                .toList();
    }

    public List<Extension> getByPublisher(String publisherId) {
        return store.values().stream()
                .filter(e -> e.publisherId().equals(publisherId))
                .toList();
    }

    public List<Extension> getByCategory(String category) {
        return store.values().stream()
                .filter(e -> e.category().equals(category))
                .toList();
    }

    public int count() {
        return store.size();
    }
}
