/*
 * A creative file uploaded for a campaign, with its size in bytes.
 */
package com.mivetix.core.advertising;

public record CreativeAsset(String id, String campaignId, String name, long sizeBytes, long uploadedAt) {}
