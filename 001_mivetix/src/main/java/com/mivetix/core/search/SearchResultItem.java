/*
 * One matched document's display fields and its score.
 */
package com.mivetix.core.search;

public record SearchResultItem(String documentId, String title, String description, String sourceService,
                               double score) {}
