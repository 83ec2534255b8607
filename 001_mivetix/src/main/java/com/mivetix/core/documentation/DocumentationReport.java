/*
 * Document, search and error totals, with the generation time held as a string.
 */
package com.mivetix.core.documentation;

public record DocumentationReport(long totalDocuments, long publishedDocuments, long draftDocuments,
                                  long totalSearches, long errorCount, String generatedAt) {}
