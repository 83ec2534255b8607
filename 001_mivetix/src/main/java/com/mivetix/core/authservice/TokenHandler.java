package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles access and refresh token generation, refresh, and revocation.
 * Thread-safe using ConcurrentHashMap and AtomicInteger.
 */
public class TokenHandler {

    private static final Logger log = LoggerFactory.getLogger(TokenHandler.class);

    private final Map<String, TokenPair> tokenStore = new ConcurrentHashMap<>();
    private final Map<String, String> refreshToAccess = new ConcurrentHashMap<>();
    private final Map<String, TokenClaims> claims = new ConcurrentHashMap<>();
    private final AtomicInteger tokenCounter = new AtomicInteger();

    /**
     * Generates a token pair for the given user.
     *
     * @param userId the user ID
     * @return the generated token pair
     */
    public TokenPair generateTokenPair(String userId) {
        if (userId == null) {
            return null;
        }
        String accessToken = "at_" + UUID.randomUUID().toString().replace("-", "");
        String refreshToken = "rt_" + UUID.randomUUID().toString().replace("-", "");
        long expiresIn = 3600000L; // 1 hour in ms

        TokenPair pair = new TokenPair(accessToken, refreshToken, expiresIn);
        long now = System.currentTimeMillis();
        claims.put(accessToken, new TokenClaims(userId, "user", now, now + expiresIn, Map.of()));
        tokenStore.put(accessToken, pair);
        refreshToAccess.put(refreshToken, accessToken);
        tokenCounter.incrementAndGet();
        log.debug("Token pair generated for user: {}", userId);
        return pair;
    }

    /**
     * Refreshes an access token using a refresh token.
     *
     * @param refreshToken the refresh token
     * @return a new token pair, or null if the refresh token is invalid
     */
    public TokenPair refreshAccessToken(String refreshToken) {
        if (refreshToken == null) {
            return null;
        }
        String accessToken = refreshToAccess.get(refreshToken);
        if (accessToken == null) {
            return null;
        }
        TokenPair oldPair = tokenStore.get(accessToken);
        if (oldPair == null || !tokenStore.remove(accessToken, oldPair)) {
            return null;
        }
        TokenPair newPair = new TokenPair(
                "at_" + UUID.randomUUID().toString().replace("-", ""),
                refreshToken,
                3600000L
        );
        long now = System.currentTimeMillis();
        TokenClaims old = claims.remove(accessToken);
        claims.put(newPair.accessToken(), new TokenClaims(old.userId(), old.role(), now, now + 3600000L, old.custom()));
        tokenStore.put(newPair.accessToken(), newPair);
        refreshToAccess.put(refreshToken, newPair.accessToken());
        log.debug("Access token refreshed");
        return newPair;
    }

    /**
     * Validates an access token.
     *
     * @param accessToken the access token
     * @return true if the token is valid
     */
    public boolean validateAccessToken(String accessToken) {
        if (accessToken == null) {
            return false;
        }
        TokenPair pair = tokenStore.get(accessToken);
        if (pair == null) {
            return false;
        }
        TokenClaims tokenClaims = claims.get(accessToken);
        if (tokenClaims == null || System.currentTimeMillis() >= tokenClaims.expiresAt()) {
            return false;
        }
        return accessToken.equals(pair.accessToken());
    }

    /**
     * Revokes an access token.
     *
     * @param accessToken the access token to revoke
     * @return true if the token was successfully revoked
     */
    public boolean revokeToken(String accessToken) {
        if (accessToken == null) {
            return false;
        }
        TokenPair removed = tokenStore.remove(accessToken);
        if (removed != null) {
            refreshToAccess.remove(removed.refreshToken());
            claims.remove(accessToken);
            tokenCounter.decrementAndGet();
            log.debug("Token revoked: {}", accessToken);
            return true;
        }
        return false;
    }

    /**
     * Revokes all tokens issued to a user.
     *
     * @param userId the user ID
     * @return the number of tokens revoked
     */
    public int revokeAllUserTokens(String userId) {
        if (userId == null) {
            return 0;
        }
        int count = 0;
        Iterator<Map.Entry<String, TokenPair>> iterator = tokenStore.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TokenPair> entry = iterator.next();
            TokenClaims entryClaims = claims.get(entry.getKey());
            if (entryClaims == null || !userId.equals(entryClaims.userId())) {
                continue;
            }
            if (!tokenStore.remove(entry.getKey(), entry.getValue())) {
                continue;
            }
            claims.remove(entry.getKey());
            refreshToAccess.remove(entry.getValue().refreshToken());
            count++;
        }
        tokenCounter.addAndGet(-count);
        return count;
    }

    /**
     * Returns the count of active tokens.
     */
    public int tokenCount() {
        return tokenCounter.get();
    }

    /**
     * Returns the claims an access token was issued with.
     *
     * @param token the access token
     * @return the claims, or null if the token is unknown
     */
    public TokenClaims decodeToken(String token) {
        if (token == null || !tokenStore.containsKey(token)) {
            return null;
        }
        return claims.get(token);
    }

    /**
     * Represents the claims of a token.
     */
    public record TokenClaims(
            String userId,
            String role,
            long issuedAt,
            long expiresAt,
            Map<String, String> custom
    ) {
    }
}
