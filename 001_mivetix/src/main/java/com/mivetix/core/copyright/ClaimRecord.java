package com.mivetix.core.copyright;

/**
 * A copyright claim against an asset. Status is "pending" until a decision is recorded; filedAt
 * is epoch milliseconds.
 */
public record ClaimRecord(String id, String assetId, String claimant, String evidence, String status,
                          long filedAt) {}
