package com.mivetix.core.authservice;

/**
 * An access token with the refresh token that renews it; expiresIn is in milliseconds.
 */
public record TokenPair(String accessToken, String refreshToken, long expiresIn) {
}
