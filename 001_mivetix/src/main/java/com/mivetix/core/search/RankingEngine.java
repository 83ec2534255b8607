/*
 * Scores documents against a parsed query and returns them highest score first. Boosts set through
 * applyBoost are kept per document id in a concurrent map and multiply the base score before match
 * bonuses are added. Documents without a boost use 1.0.
 */
package com.mivetix.core.search;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RankingEngine {
    private static final Logger log = LoggerFactory.getLogger(RankingEngine.class);

    private final ConcurrentMap<String, Double> boosts = new ConcurrentHashMap<>();

    public List<SearchResultItem> rank(List<SearchDocument> documents, ParsedQuery query) {
        if (documents == null) {
            return List.of();
        }

        List<SearchResultItem> results = new ArrayList<>();
        for (SearchDocument doc : documents) {
            // Null entries are dropped. List.sort is stable, so documents with equal scores keep
            // their input order.
            if (doc == null) continue;

            double score = computeScore(doc, query);
            SearchResultItem item = new SearchResultItem(
                    doc.documentId(), doc.title(), doc.description(),
                    doc.sourceService(), score
            );
            results.add(item);
        }

        // Sort by score descending
        results.sort(Comparator.comparingDouble(SearchResultItem::score).reversed());
        return results;
    }

    public void applyBoost(String documentId, double boost) {
        boosts.put(documentId, boost);
        log.debug("Applied boost {} to document '{}'", boost, documentId);
    }

    public double getBoost(String documentId) {
        return boosts.getOrDefault(documentId, 1.0);
    }

    /**
     * Starting from 1.0, the boost multiplies only this base. Then each token adds 2.0 for every
     * tag containing it, 3.0 if the title contains it and 1.5 if the description does, and the
     * document's scoreBoost is added last. With boost 2.0 and one token found in the title and in
     * two tags: 1.0 × 2.0 + 2 × 2.0 + 3.0 + scoreBoost = 9.0 + scoreBoost.
     */
    private double computeScore(SearchDocument doc, ParsedQuery query) {
        double score = 1.0;

        if (query == null) {
            // Without a query every document scores 1.0: neither the boost nor scoreBoost is
            // applied.
            return score;
        }

        // Apply custom boost for this document
        double boost = boosts.getOrDefault(doc.documentId(), 1.0);
        score *= boost;

        // Tag match bonus
        if (doc.tags() != null && query.tokens() != null) {
            for (String token : query.tokens()) {
                for (String tag : doc.tags()) {
                    // Only the document text is lowercased, so a token containing upper-case
                    // letters will not match here or in the title and description checks below.
                    if (tag.toLowerCase().contains(token)) {
                        score += 2.0;
                    }
                }
            }
        }

        // Title match bonus
        if (doc.title() != null && query.tokens() != null) {
            for (String token : query.tokens()) {
                if (doc.title().toLowerCase().contains(token)) {
                    score += 3.0;
                }
            }
        }

        // Description match bonus
        if (doc.description() != null && query.tokens() != null) {
            for (String token : query.tokens()) {
                if (doc.description().toLowerCase().contains(token)) {
                    score += 1.5;
                }
            }
        }

        // Document metadata boost score
        score += doc.scoreBoost();

        return score;
    }
}
