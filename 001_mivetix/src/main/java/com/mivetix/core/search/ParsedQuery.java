package com.mivetix.core.search;

import java.util.List;

/**
 * A query split into tokens. rawTokens are as typed; tokens are the ones searched for, which after
 * spelling correction are the corrected ones.
 */
public record ParsedQuery(String original, List<String> rawTokens, List<String> tokens, SearchFilters filters) {}
