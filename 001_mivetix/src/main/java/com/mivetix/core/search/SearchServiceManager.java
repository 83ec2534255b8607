/*
 * Runs text searches over the indexed documents. A query is parsed, and each token is
 * spelling-corrected. Documents holding any token in their title, description or a tag are
 * selected, ranked and cut to the requested page. Indexing, suggestions, reindexing and status
 * calls go straight to the index manager, spelling corrector and diagnostics passed to the
 * constructor. Each search and suggestion is counted before any other work.
 */
package com.mivetix.core.search;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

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
     * Within this class the filters only choose the page; they also travel inside the rebuilt
     * query.
     */
    public SearchResult search(String query, SearchFilters filters) {
        long start = System.currentTimeMillis();

        searchDiagnostics.recordSearch();

        // Parse query
        ParsedQuery parsed = queryProcessor.parse(query);

        // Apply spelling correction
        List<String> correctedTokens = new ArrayList<>();
        for (String token : parsed.tokens()) {
            correctedTokens.add(spellingCorrector.correct(token));
        }
        // The new query carries both the parsed tokens and the corrected ones along with the
        // filters. Matching and ranking both read query.tokens().
        ParsedQuery corrected = new ParsedQuery(parsed.original(), parsed.tokens(), correctedTokens, filters);

        List<SearchResultItem> items = rankingEngine.rank(matchingDocuments(corrected), corrected);

        long tookMs = System.currentTimeMillis() - start;
        log.debug("Search for '{}' completed in {}ms", query, tookMs);
        return page(items, filters, tookMs);
    }

    public SearchResult advancedSearch(AdvancedSearchRequest request) {
        long start = System.currentTimeMillis();

        searchDiagnostics.recordSearch();

        // Same pipeline as search, with the query text and filters taken from the request.
        ParsedQuery parsed = queryProcessor.parse(request.query());
        List<String> correctedTokens = parsed.tokens().stream()
                .map(spellingCorrector::correct)
                .toList();
        ParsedQuery corrected = new ParsedQuery(parsed.original(), parsed.tokens(), correctedTokens,
                request.filters());

        List<SearchResultItem> items = rankingEngine.rank(matchingDocuments(corrected), corrected);

        long tookMs = System.currentTimeMillis() - start;
        log.debug("Advanced search for '{}' completed in {}ms", request.query(), tookMs);
        return page(items, request.filters(), tookMs);
    }

    /**
     * Adds a document to the index, or replaces the one with its id, and counts the operation.
     */
    public boolean indexDocument(SearchDocument document) {
        boolean indexed = indexManager.indexDocument(document);
        searchDiagnostics.recordIndexOperation(indexed);
        return indexed;
    }

    /**
     * Indexed documents whose title, description or a tag holds at least one of the query's tokens.
     */
    private List<SearchDocument> matchingDocuments(ParsedQuery query) {
        // A document matches when any token appears in its title, description or a tag, with only
        // the document side lowercased. A query with no tokens matches nothing and returns an
        // empty page.
        return indexManager.getDocuments().stream()
                .filter(doc -> query.tokens().stream().anyMatch(token -> contains(doc.title(), token)
                        || contains(doc.description(), token)
                        || (doc.tags() != null && doc.tags().stream().anyMatch(tag -> contains(tag, token)))))
                .toList();
    }

    private static boolean contains(String text, String token) {
        return text != null && text.toLowerCase().contains(token);
    }

    /**
     * The requested page of the ranked items; totalCount counts every match.
     */
    private static SearchResult page(List<SearchResultItem> items, SearchFilters filters, long tookMs) {
        // Without filters, page 0 of size 20 is used. A negative page or size counts as 0, and the
        // long product cannot overflow before clamping. With 45 items, page 2 and size 20, from is
        // 40 and to is 45, giving 5 items and a total count of 45; page 3 gives an empty list.
        int page = filters != null ? filters.page() : 0;
        int pageSize = filters != null ? filters.pageSize() : 20;
        int from = (int) Math.min(items.size(), (long) Math.max(page, 0) * Math.max(pageSize, 0));
        int to = (int) Math.min(items.size(), (long) from + Math.max(pageSize, 0));
        return new SearchResult(List.copyOf(items.subList(from, to)), items.size(), page, pageSize, tookMs);
    }

    public List<String> suggest(String prefix) {
        // The request is counted even when the prefix is blank and nothing is looked up; at most 5
        // suggestions are asked for.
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

    public IndexStatus getStatus() {
        // Apart from the document count and size, the status fields are fixed: true, the current
        // time and an empty list.
        return new IndexStatus(
                true,
                indexManager.getDocumentCount(),
                indexManager.getIndexSize(),
                System.currentTimeMillis(),
                List.of()
        );
    }
}
