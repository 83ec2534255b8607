package com.mivetix.core.documentation;

import java.util.List;

/**
 * A document of a product's documentation. Status is "draft" or "published"; updatedAt is epoch
 * milliseconds.
 */
public record Document(String id, String title, String content, String product, String version,
                       String audience, List<String> tags, String locale, String status, String owner,
                       long updatedAt) {}
