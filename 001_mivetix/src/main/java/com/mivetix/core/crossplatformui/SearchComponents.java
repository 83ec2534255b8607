/*
 * Runs searches through per-category provider functions and keeps the last twenty queries for
 * suggestions. A search first records the query, then hands it to one provider or merges the
 * results of all providers. Suggestions come only from that recent-query list.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SearchComponents {

    private static final Logger log = LoggerFactory.getLogger(SearchComponents.class);

    public record SearchResult(String id, String title, String description, String category, double relevance) {}

    /**
     * Maps a category name to a function that turns a query into results. Registering the same
     * category again replaces the earlier function.
     */
    private final Map<String, Function<String, List<SearchResult>>> providers = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> recentSearches = new CopyOnWriteArrayList<>();

    public List<SearchResult> search(String query, String category) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        // Queries are recorded before any provider runs, repeats included.
        recentSearches.add(query);
        if (recentSearches.size() > 20) {
            // Drops the oldest entry, so after the 21st query the list holds queries 2 to 21.
            recentSearches.remove(0);
        }

        // A registered provider is used when the category matches exactly. Otherwise every
        // provider is asked and their results are merged, most relevant first.
        Function<String, List<SearchResult>> provider = category != null ? providers.get(category) : null;
        // A single matching provider's results are returned in that provider's own order,
        // unsorted. With no providers registered, the merged result is empty.
        if (provider != null) {
            return provider.apply(query);
        }

        // Default search results
        return providers.values().stream()
                .flatMap(p -> p.apply(query).stream())
                .sorted(Comparator.comparingDouble(SearchResult::relevance).reversed())
                .toList();
    }

    public void setSearchProvider(String category, Function<String, List<SearchResult>> provider) {
        if (category == null || provider == null) {
            log.warn("Attempted to set search provider with null arguments");
            return;
        }
        providers.put(category, provider);
        log.info("Set search provider for category: {}", category);
    }

    public List<String> getRecentSearches() {
        return List.copyOf(recentSearches);
    }

    public void clearRecentSearches() {
        recentSearches.clear();
        log.info("Cleared recent searches");
    }

    public List<String> suggest(String partial) {
        if (partial == null || partial.isBlank()) {
            return List.of();
        }
        String lower = partial.toLowerCase();
        // Suggestions keep recent-list order, oldest first, drop exact duplicate queries and stop
        // at five. Example: "sk" matches both "Skins" and "sky".
        return recentSearches.stream()
                .filter(s -> s.toLowerCase().contains(lower))
                .distinct()
                .limit(5)
                .collect(Collectors.toUnmodifiableList());
    }
}
