package com.mivetix.core.authservice;

/**
 * A user session on one device; inactive once revoked or expired.
 */
public record SessionInfo(String sessionId, String userId, String deviceId, long createdAt, long expiresAt,
                          boolean active) {
}
