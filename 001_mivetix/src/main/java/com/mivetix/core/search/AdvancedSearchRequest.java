/*
 * A search query text paired with its paging filters.
 */
package com.mivetix.core.search;

public record AdvancedSearchRequest(String query, SearchFilters filters) {}
