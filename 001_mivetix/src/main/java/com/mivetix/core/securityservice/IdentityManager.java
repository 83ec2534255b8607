/*
 * Issues random UUID tokens for services and keeps them in memory with their subject, issue time,
 * expiry and scopes. validateToken checks in order for an unknown, revoked or expired token and
 * returns a verdict with its own message for each, or success. Revoking replaces the stored
 * TokenInfo with a new one that carries the same values and has the revoked flag set.
 */
package com.mivetix.core.securityservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityManager {

    private static final Logger log = LoggerFactory.getLogger(IdentityManager.class);

    private final ConcurrentHashMap<String, TokenInfo> tokens = new ConcurrentHashMap<>();

    public AuthVerdict validateToken(String token) {
        TokenInfo info = tokens.get(token);
        if (info == null) {
            // An unknown token yields a verdict with a null subject and zero expiry.
            return new AuthVerdict(false, null, "unknown", 0L, "Token not found");
        }
        if (info.revoked()) {
            return new AuthVerdict(false, info.subject(), info.token(), info.expiresAt(), "Token revoked");
        }
        // Strict comparison, so a token is still accepted at the exact millisecond of expiresAt.
        if (System.currentTimeMillis() > info.expiresAt()) {
            return new AuthVerdict(false, info.subject(), info.token(), info.expiresAt(), "Token expired");
        }
        return new AuthVerdict(true, info.subject(), "bearer", info.expiresAt(), "Authenticated");
    }

    public String issueServiceToken(String serviceName) {
        String token = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // 3,600,000 ms is one hour; the single scope is "service:" plus the name, e.g.
        // "service:billing".
        TokenInfo info = new TokenInfo(token, serviceName, now, now + 3_600_000, false, List.of("service:" + serviceName));
        tokens.put(token, info);
        log.info("Issued token for service {}", serviceName);
        return token;
    }

    public boolean revokeToken(String token) {
        TokenInfo info = tokens.get(token);
        if (info == null) return false;
        tokens.put(token, new TokenInfo(info.token(), info.subject(), info.issuedAt(),
                info.expiresAt(), true, info.scopes()));
        log.info("Revoked token {}", token);
        return true;
    }

    public TokenInfo getTokenInfo(String token) {
        return tokens.get(token);
    }
}
