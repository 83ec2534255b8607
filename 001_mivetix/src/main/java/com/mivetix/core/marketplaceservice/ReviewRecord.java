/*
 * A user's review of an asset: an integer rating, a comment and a timestamp.
 */
package com.mivetix.core.marketplaceservice;

public record ReviewRecord(String id, String userId, String assetId, int rating, String comment, long timestamp) {}
