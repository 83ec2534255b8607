package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Authenticates gateway requests and manages token validation.
 * Supports authentication via tokens, JWTs, and Hero account validation.
 */
public class Authenticator {

    private static final Logger log = LoggerFactory.getLogger(Authenticator.class);

    public record AuthResult(boolean authenticated, String userId, String message) {}

    public record AccountIdentity(String userId, String username, String email, boolean verified) {}

    private final Map<String, String> tokenStore = new ConcurrentHashMap<>();
    private final Map<String, AccountIdentity> accountStore = new ConcurrentHashMap<>();
    private final AtomicInteger tokenCounter = new AtomicInteger();

    public Authenticator() {
        // Register a default account
        accountStore.put("user_default", new AccountIdentity(
                "user_default", "default_user", "user@demo.example", true));
    }

    /**
     * Authenticates a request using the provided token.
     * Looks up the token in the token store and returns the result.
     */
    public AuthResult authenticate(String token) {
        if (token == null || token.isBlank()) {
            return new AuthResult(false, null, "Token is required");
        }

        String userId = tokenStore.get(token);
        if (userId == null) {
            return new AuthResult(false, null, "Invalid or expired token");
        }

        return new AuthResult(true, userId, "Authentication successful");
    }

    /**
     * Validates a JWT string. Returns true if the JWT is non-null,
     * non-blank, starts with "jwt_" and is longer than 10 characters.
     */
    public boolean validateJwt(String jwt) {
        if (jwt == null || jwt.isBlank()) {
            return false;
        }
        // Basic structural validation: must start with the jwt_ prefix
        return jwt.startsWith("jwt_") && jwt.length() > 10;
    }

    /**
     * Validates a Hero account session token.
     * Returns the account identity if valid, null otherwise.
     */
    public AccountIdentity validateHeroAccount(String sessionToken) {
        if (sessionToken == null || sessionToken.isBlank()) {
            return null;
        }

        // First check if the token maps to a known user
        String userId = tokenStore.get(sessionToken);
        if (userId != null) {
            AccountIdentity identity = accountStore.get(userId);
            if (identity != null) {
                return identity;
            }
        }

        // Allow issued tokens that start with "hero_" prefix for validation
        if (sessionToken.startsWith("hero_") && tokenStore.containsKey(sessionToken)) {
            return new AccountIdentity("hero_user", "hero_player", "hero@demo.example", true);
        }

        return null;
    }

    /**
     * Revokes a token, making it permanently invalid.
     */
    public void revokeToken(String token) {
        if (token != null) {
            tokenStore.remove(token);
            log.debug("Token revoked");
        }
    }

    /**
     * Gets the authenticated user ID for a token.
     * Returns null if the token is not found or invalid.
     */
    public String getAuthenticatedUser(String token) {
        if (token == null) {
            return null;
        }
        return tokenStore.get(token);
    }

    /**
     * Returns the total number of tokens created.
     */
    public int tokenCount() {
        return tokenCounter.get();
    }

    /**
     * Creates a new authentication token for a given user ID.
     */
    public String createToken(String userId) {
        String token = "tok_" + UUID.randomUUID().toString().replace("-", "");
        tokenStore.put(token, userId);
        tokenCounter.incrementAndGet();
        return token;
    }

    /**
     * Registers a new account identity.
     */
    public void registerAccount(String userId, String username, String email, boolean verified) {
        accountStore.put(userId, new AccountIdentity(userId, username, email, verified));
    }
}
