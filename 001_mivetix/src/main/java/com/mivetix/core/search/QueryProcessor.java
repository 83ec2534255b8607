package com.mivetix.core.search;

import java.util.Arrays;
import java.util.List;

/**
 * Splits a query into lower-case words. A null query has no tokens.
 */
public class QueryProcessor {

    public ParsedQuery parse(String query) {
        List<String> tokens = query == null ? List.of()
                : Arrays.stream(query.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(t -> !t.isEmpty()).toList();
        return new ParsedQuery(query, tokens, tokens, null);
    }
}
