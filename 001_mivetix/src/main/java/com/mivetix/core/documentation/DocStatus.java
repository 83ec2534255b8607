package com.mivetix.core.documentation;

/**
 * Counts over the stored documents: all, published, the rest as drafts, and those whose review
 * status is needs_review or approved.
 */
public record DocStatus(int totalDocuments, int publishedDocuments, int draftDocuments, int inReview,
                        int approved) {}
