package com.mivetix.core.moderation;

/** A report filed by one user against another. */
public record Report(String id, String reporterId, String targetId) {
}
