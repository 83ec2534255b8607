package com.mivetix.core.cloudcontinuity;

/**
 * A user's serialized workspace state, taken on one device.
 */
public record ContinuitySnapshot(String id, String userId, byte[] state, String deviceId, long createdAt,
                                 int version) {}
