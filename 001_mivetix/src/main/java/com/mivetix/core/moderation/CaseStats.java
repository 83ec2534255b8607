package com.mivetix.core.moderation;

/** Case counts by status. */
public record CaseStats(int total, int open, int underReview, int resolved, int appealed) {
}
