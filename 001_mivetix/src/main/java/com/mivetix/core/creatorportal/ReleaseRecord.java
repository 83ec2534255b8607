package com.mivetix.core.creatorportal;

/**
 * One release of a project: status "draft", "published" or "deprecated", and a publishedAt of 0
 * until it is published. Times are epoch milliseconds.
 */
public record ReleaseRecord(String id, String projectId, String version, String changelog,
                            String status, long createdAt, long publishedAt) {}
