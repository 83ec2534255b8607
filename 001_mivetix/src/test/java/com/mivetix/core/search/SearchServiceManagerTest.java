/*
 * Tests the search service: indexing documents, ranked keyword search that tolerates a
 * misspelling, paged advanced search, and prefix suggestions.
 */
package com.mivetix.core.search;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SearchServiceManagerTest {

    @TempDir
    Path configDir;

    /**
     * Every document gets the marketplace category, the en language and 0.0 for its last field.
     */
    private static SearchDocument doc(String id, String title, String description, List<String> tags) {
        return new SearchDocument(id, title, description, "marketplace", tags, "en", 0.0);
    }

    @Test
    void indexedDocumentsAreFoundRankedAndSuggested() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            SearchServiceManager search = core.services().require(SearchServiceManager.class);
            assertTrue(search.indexDocument(doc("s1", "Shader pack", "Realistic water", List.of("graphics"))));
            assertTrue(search.indexDocument(doc("m1", "Minimap", "Shows shader previews", List.of("hud"))));
            assertTrue(search.indexDocument(doc("w1", "Waypoints", "Mark places", List.of("hud", "map"))));
            // A null document is refused and not counted, so three documents stay indexed.
            assertFalse(search.indexDocument(null));
            assertEquals(3, search.getStatus().documentCount());

            // s1 has the word in its title and ranks first with score 4.0; m1 matches only in its
            // description and comes second.
            SearchResult shaders = search.search("Shader", null);
            assertEquals(List.of("s1", "m1"), shaders.items().stream().map(SearchResultItem::documentId).toList());
            assertEquals(4.0, shaders.items().get(0).score());

            // The misspelled "shadr" still returns the same two documents in the same order, and
            // an unrelated word returns none.
            assertEquals(List.of("s1", "m1"), search.search("shadr", null).items().stream()
                    .map(SearchResultItem::documentId).toList());
            assertTrue(search.search("dragons", null).items().isEmpty());

            // hud matches two documents. The filter arguments (1, 1) cut the page to one item,
            // while totalCount still reports 2.
            SearchResult page = search.advancedSearch(new AdvancedSearchRequest("hud", new SearchFilters(1, 1)));
            assertEquals(2, page.totalCount());
            assertEquals(1, page.items().size());

            // Suggestions are lower-cased words starting with "sh", taken from titles and
            // descriptions; a blank prefix gives none.
            assertEquals(List.of("shader", "shows"), search.suggest("Sh"));
            assertEquals(List.of(), search.suggest(" "));
        } finally {
            core.shutdown();
        }
    }
}
