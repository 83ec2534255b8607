package com.mivetix.core.licensing;

/** A user's right to a feature, from a source such as a manual grant, valid until expiresAt. */
public record Entitlement(String id, String userId, String feature, String source, long grantedAt, long expiresAt,
                          boolean active) {
}
