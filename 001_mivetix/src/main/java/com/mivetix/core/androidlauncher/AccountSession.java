/*
 * Holds a user id, a token and the session's expiry value.
 */
package com.mivetix.core.androidlauncher;

public record AccountSession(String userId, String token, long expiresAt) {
}
