/*
 * An asset's bytes with their checksum and the time it was stored.
 */
package com.mivetix.core.cdn;

public record StoredAsset(String assetId, byte[] data, String checksum, long storedAt) {}
