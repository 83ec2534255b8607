package com.mivetix.core.authservice;

/**
 * The outcome of a login attempt: the new session and user ids on success, null otherwise.
 */
public record LoginResult(boolean success, String sessionId, String userId, String message) {
}
