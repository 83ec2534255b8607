package com.mivetix.core.documentation;

/**
 * One review decision, "approved" or "rejected", with the reason given; timestamp is epoch
 * milliseconds.
 */
public record ReviewRecord(String reviewId, String documentId, String reviewerId, String decision,
                           String comment, long timestamp) {}
