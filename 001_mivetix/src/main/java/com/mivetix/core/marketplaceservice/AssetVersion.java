/*
 * One released version of an asset, with its changelog, release time and download count.
 */
package com.mivetix.core.marketplaceservice;

public record AssetVersion(String assetId, String version, String changelog, long releasedAt, long downloads) {}
