/*
 * An issued token: its subject, issue and expiry times, revocation flag and scopes.
 */
package com.mivetix.core.securityservice;

import java.util.List;

public record TokenInfo(String token, String subject, long issuedAt, long expiresAt, boolean revoked,
                        List<String> scopes) {
}
