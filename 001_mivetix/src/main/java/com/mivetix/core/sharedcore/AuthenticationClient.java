package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Authentication client for MiveTix Cloud. Skeleton storage only.
 */
public class AuthenticationClient {

    /**
     * expiresAt is epoch milliseconds.
     */
    public record AuthToken(String accessToken, String refreshToken, long expiresAt, String userId) {}

    private static final Logger log = LoggerFactory.getLogger(AuthenticationClient.class);

    private final AtomicReference<AuthToken> currentToken = new AtomicReference<>(null);
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    private volatile String baseUrl = "";
    private volatile String currentUserId = "";

    /**
     * Performs a login with username and password. Always succeeds (mock) and returns a token.
     * Returns null only if username or password is null.
     */
    public AuthToken login(String username, String password) {
        // Null credentials leave any current session untouched. Empty strings are accepted, unlike
        // the blank check in loginWithToken.
        if (username == null || password == null) {
            log.warn("login called with null credentials");
            return null;
        }
        // Token strings derive from the username. Expiry is one hour ahead: 3600_000 ms is 60
        // minutes.
        AuthToken token = new AuthToken(
                "tok_" + username,
                "ref_" + username,
                System.currentTimeMillis() + 3600_000L,
                username);
        // Token, flag and user id are three separate writes, so a concurrent reader can briefly
        // see them out of step.
        currentToken.set(token);
        authenticated.set(true);
        currentUserId = username;
        log.info("User logged in: {}", username);
        return token;
    }

    /**
     * Logs in with an existing access token.
     */
    public boolean loginWithToken(String token) {
        if (token == null || token.isBlank()) {
            log.warn("loginWithToken called with null or blank token");
            return false;
        }
        // The user id is the fixed "user_from_token", not anything read from the token.
        AuthToken authToken = new AuthToken(
                token,
                "ref_" + token,
                System.currentTimeMillis() + 3600_000L,
                "user_from_token");
        currentToken.set(authToken);
        authenticated.set(true);
        currentUserId = "user_from_token";
        log.info("Logged in with token");
        return true;
    }

    /**
     * Refreshes the current token.
     */
    public boolean refreshToken() {
        AuthToken existing = currentToken.get();
        if (existing == null) {
            log.warn("refreshToken called without prior login");
            return false;
        }
        // Keeps access token and user, issues a new refresh string, and moves expiry to one hour
        // from now. The authenticated flag is not touched.
        AuthToken refreshed = new AuthToken(
                existing.accessToken(),
                "ref_" + System.currentTimeMillis(),
                System.currentTimeMillis() + 3600_000L,
                existing.userId());
        currentToken.set(refreshed);
        log.info("Token refreshed for user: {}", existing.userId());
        return true;
    }

    /**
     * Logs out and clears the current token.
     */
    public void logout() {
        // Clearing the token makes a later refreshToken fail until the next login.
        currentToken.set(null);
        authenticated.set(false);
        currentUserId = "";
        log.info("User logged out");
    }

    /**
     * Returns whether the user is authenticated.
     */
    public boolean isAuthenticated() {
        return authenticated.get();
    }

    /**
     * Returns the current auth token, or null if not authenticated.
     */
    public AuthToken getCurrentToken() {
        return currentToken.get();
    }

    /**
     * Returns the current user ID, or an empty string if not authenticated.
     */
    public String getUserId() {
        return currentUserId;
    }

    /**
     * Sets the base URL for the authentication API.
     */
    public void setBaseUrl(String url) {
        this.baseUrl = url;
        log.info("Base URL set to: {}", url);
    }
}
