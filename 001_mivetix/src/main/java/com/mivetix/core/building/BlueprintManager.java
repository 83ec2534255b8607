/*
 * Keeps blueprints in a map keyed by their id, and separately keeps named categories that each
 * hold a list of blueprint ids. Category lookups resolve those ids against the blueprint map at
 * read time, so a category never holds blueprint objects itself.
 */
package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages building blueprints — storing, searching, and categorizing.
 */
public class BlueprintManager {
    private static final Logger log = LoggerFactory.getLogger(BlueprintManager.class);

    private final Map<String, Blueprint> blueprints = new ConcurrentHashMap<>();
    private final Map<String, List<String>> categories = new ConcurrentHashMap<>();

    public void addBlueprint(Blueprint blueprint) {
        // A blueprint whose id is already stored replaces the earlier one.
        blueprints.put(blueprint.blueprintId(), blueprint);
        log.info("Blueprint added: {} by {}", blueprint.name(), blueprint.author());
    }

    public Blueprint getBlueprint(String blueprintId) {
        return blueprints.get(blueprintId);
    }

    public Collection<Blueprint> getAllBlueprints() {
        // Returns the map's live values view, so later adds and deletes show through it.
        return blueprints.values();
    }

    public List<Blueprint> searchByName(String query) {
        // Matching is a case-insensitive substring test, so an empty query matches every
        // blueprint.
        String lower = query.toLowerCase();
        return blueprints.values().stream()
                .filter(b -> b.name().toLowerCase().contains(lower))
                .toList();
    }

    public void deleteBlueprint(String blueprintId) {
        // Category lists keep the deleted id, and getByCategory skips it because the lookup yields
        // null.
        blueprints.remove(blueprintId);
        log.debug("Blueprint deleted: {}", blueprintId);
    }

    public void addToCategory(String blueprintId, String category) {
        // There is no duplicate check, so adding the same id twice to a category makes
        // getByCategory return that blueprint twice.
        categories.computeIfAbsent(category, k -> new CopyOnWriteArrayList<>()).add(blueprintId);
    }

    public List<Blueprint> getByCategory(String category) {
        return categories.getOrDefault(category, List.of()).stream()
                .map(blueprints::get)
                .filter(b -> b != null)
                .toList();
    }

    public int count() {
        return blueprints.size();
    }

    public void clear() {
        blueprints.clear();
        categories.clear();
    }
}
