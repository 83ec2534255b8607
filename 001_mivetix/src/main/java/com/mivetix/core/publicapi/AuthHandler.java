package com.mivetix.core.publicapi;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues API tokens with their scopes and checks them.
 */
public class AuthHandler {
    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();

    /** Issues a new token that holds the given scopes. */
    public String issueToken(Set<String> scopes) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, Set.copyOf(scopes));
        return token;
    }

    public AuthResult authenticate(String token, String scope) {
        Set<String> scopes = tokens.get(token);
        if (scopes == null) {
            return new AuthResult(false, "Unknown token");
        }
        return scopes.contains(scope) ? new AuthResult(true, "Authenticated")
                : new AuthResult(false, "Missing scope: " + scope);
    }
}
