package com.mivetix.core.search;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Corrects and completes words against the vocabulary of the indexed documents: the words of their
 * titles, descriptions and tags.
 */
public class SpellingCorrector {

    private final IndexManager indexManager;

    public SpellingCorrector(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    /**
     * A known word stays. Otherwise the closest word within two edits is taken, the first in
     * alphabetical order on a tie; with none that close the token stays as it is.
     */
    public String correct(String token) {
        Set<String> words = vocabulary();
        if (words.contains(token)) {
            return token;
        }
        String best = token;
        int bestDistance = 3;
        for (String word : words) {
            int distance = editDistance(token, word);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = word;
            }
        }
        return best;
    }

    /**
     * Vocabulary words that start with the prefix, case ignored, in alphabetical order.
     */
    public List<String> getSuggestions(String prefix, int limit) {
        String lower = prefix.toLowerCase();
        return vocabulary().stream().filter(w -> w.startsWith(lower)).limit(limit).toList();
    }

    private Set<String> vocabulary() {
        QueryProcessor splitter = new QueryProcessor();
        Set<String> words = new TreeSet<>();
        for (SearchDocument doc : indexManager.getDocuments()) {
            words.addAll(splitter.parse(doc.title()).tokens());
            words.addAll(splitter.parse(doc.description()).tokens());
            if (doc.tags() != null) {
                doc.tags().forEach(tag -> words.addAll(splitter.parse(tag).tokens()));
            }
        }
        return words;
    }

    private static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
