/*
 * Refers to a creative asset by its id, type, name, URL and a tags string.
 */
package com.mivetix.core.creative;

public record AssetReference(String assetId, String type, String name, String url, String tags) {
}
