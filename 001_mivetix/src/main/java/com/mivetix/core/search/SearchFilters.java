/*
 * Paging for a search: the page number and the number of items per page.
 */
package com.mivetix.core.search;

public record SearchFilters(int page, int pageSize) {}
