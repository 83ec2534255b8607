package com.mivetix.core.creatorportal;

/**
 * One uploaded file of a creator project; uploadedAt is epoch milliseconds.
 */
public record AssetRecord(String id, String projectId, String fileName, String contentType,
                          long sizeBytes, long uploadedAt) {}
