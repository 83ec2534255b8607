package com.mivetix.core.search;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs searches through the injected parser, spelling corrector, ranker and index, recording
 * activity in the diagnostics.
 */
public class SearchServiceManager {
    private static final Logger log = LoggerFactory.getLogger(SearchServiceManager.class);

    private final IndexManager indexManager;
    private final QueryProcessor queryProcessor;
    private final SpellingCorrector spellingCorrector;
    private final RankingEngine rankingEngine;
    private final SearchDiagnostics searchDiagnostics;

    public SearchServiceManager(IndexManager indexManager, QueryProcessor queryProcessor,
                                SpellingCorrector spellingCorrector, RankingEngine rankingEngine,
                                SearchDiagnostics searchDiagnostics) {
        this.indexManager = indexManager;
        this.queryProcessor = queryProcessor;
        this.spellingCorrector = spellingCorrector;
        this.rankingEngine = rankingEngine;
        this.searchDiagnostics = searchDiagnostics;
    }

    /**
     * The search is counted before parsing, so the count includes queries whose parsing throws.
     * Null filters fall back to page 0 with a page size of 20.
     */
    public SearchResult search(String query, SearchFilters filters) {
        long start = System.currentTimeMillis();

        searchDiagnostics.recordSearch();

        // Parse query
        ParsedQuery parsed = queryProcessor.parse(query);

        // Apply spelling correction
        List<String> correctedTokens = new ArrayList<>();
        // Corrected tokens keep the same order as the parsed tokens.
        for (String token : parsed.tokens()) {
            String corrected = spellingCorrector.correct(token);
            correctedTokens.add(corrected);
        }
        new ParsedQuery(parsed.original(), parsed.tokens(), correctedTokens, filters);

        // Execute search (placeholder logic)
        // In a real implementation, results would come from indexed documents
        SearchResultItem sampleItem = new SearchResultItem(
                "doc-1", "Hero Client", "A powerful Minecraft client",
                "hero-client-core", 9.5
        );
        List<SearchResultItem> items = List.of(sampleItem);

        long tookMs = System.currentTimeMillis() - start;
        log.debug("Search for '{}' completed in {}ms", query, tookMs);
        return new SearchResult(items, items.size(), filters != null ? filters.page() : 0,
                filters != null ? filters.pageSize() : 20, tookMs);
    }

    /**
     * The request must be non-null. Null filters fall back to page 0 with a page size of 20, as in
     * search.
     */
    public SearchResult advancedSearch(AdvancedSearchRequest request) {
        long start = System.currentTimeMillis();

        searchDiagnostics.recordSearch();

        ParsedQuery parsed = queryProcessor.parse(request.query());
        List<String> correctedTokens = parsed.tokens().stream()
                .map(spellingCorrector::correct)
                .toList();
        new ParsedQuery(parsed.original(), parsed.tokens(), correctedTokens, request.filters());

        List<SearchResultItem> items = List.of(
                new SearchResultItem("adv-1", "Advanced Result", "Advanced search result", "hero-client-core", 8.0)
        );

        long tookMs = System.currentTimeMillis() - start;
        log.debug("Advanced search for '{}' completed in {}ms", request.query(), tookMs);
        return new SearchResult(items, items.size(), request.filters() != null ? request.filters().page() : 0,
                request.filters() != null ? request.filters().pageSize() : 20, tookMs);
    }

    /**
     * Every call is counted, including null or blank prefixes, which return an empty list without
     * consulting the corrector. At most 5 suggestions are requested.
     */
    public List<String> suggest(String prefix) {
        searchDiagnostics.recordSuggestion();

        if (prefix == null || prefix.isBlank()) {
            return List.of();
        }
        List<String> suggestions = spellingCorrector.getSuggestions(prefix, 5);
        log.debug("Suggestions for '{}': {}", prefix, suggestions);
        return suggestions;
    }

    public boolean reindex(String sourceService) {
        log.info("Reindexing source service: {}", sourceService);
        return indexManager.refreshIndex(sourceService);
    }

    /**
     * The document count and size come from the index at call time, and the timestamp is the
     * moment of this call.
     */
    public IndexStatus getStatus() {
        return new IndexStatus(
                true,
                indexManager.getDocumentCount(),
                indexManager.getIndexSize(),
                System.currentTimeMillis(),
                List.of()
        );
    }
}
