package com.mivetix.core.research;

/**
 * One entry of the technology radar; maturity is stored as given.
 */
public record TechnologyEntry(String id, String name, String domain, String category, int maturity,
                              long addedAt) {}
