/*
 * One page of result items, with the total match count, the paging and the time taken.
 */
package com.mivetix.core.search;

import java.util.List;

public record SearchResult(List<SearchResultItem> items, int totalCount, int page, int pageSize, long tookMs) {}
