/*
 * A listed asset: its creator, category, version, price, status and creation time.
 */
package com.mivetix.core.marketplaceservice;

public record MarketplaceAsset(String id, String name, String description, String creatorId, String category,
                               String version, double price, String status, long createdAt) {}
