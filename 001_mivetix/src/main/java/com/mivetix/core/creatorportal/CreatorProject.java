package com.mivetix.core.creatorportal;

/**
 * A creator's project in the portal. Status is a free string, "draft" when created; times are
 * epoch milliseconds.
 */
public record CreatorProject(String id, String creatorId, String name, String type, String status,
                             long createdAt, long updatedAt) {}
