package com.mivetix.core.securityservice;

/**
 * The outcome of a token check, with the subject the token was issued to.
 */
public record AuthVerdict(boolean authenticated, String subject, String tokenType, long expiresAt, String message) {
}
