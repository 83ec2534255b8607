/*
 * An asset submitted by a creator, with its status and submission time.
 */
package com.mivetix.core.admindashboard;

public record AssetSummary(String assetId, String name, String creatorId, String status, long submittedAt) {}
