/*
 * Keeps one account session in memory: login turns a non-blank token into a session that expires a
 * day later, refreshSession moves that expiry to a day after the moment of the call, and logout
 * clears it. The authenticated flag and current user are set and cleared together with the
 * session. The offline-mode flag is separate and survives logout, but offline access also needs a
 * logged-in user.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AccountBootstrap {
    private static final Logger log = LoggerFactory.getLogger(AccountBootstrap.class);
    private final AtomicReference<AccountSession> currentSession = new AtomicReference<>();
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    private final AtomicBoolean offlineModeEnabled = new AtomicBoolean(false);
    private String currentUser;

    public AccountSession login(String token) {
        if (token == null || token.isBlank()) {
            log.warn("Login attempted with null or blank token");
            return null;
        }
        // The id comes from the token's hash, so the same token always maps to the same id. The
        // hash can be negative, which gives ids such as user_-42.
        String userId = "user_" + token.hashCode();
        long expiresAt = System.currentTimeMillis() + 86_400_000L; // 24 hours
        AccountSession session = new AccountSession(userId, token, expiresAt);
        currentSession.set(session);
        authenticated.set(true);
        currentUser = userId;
        log.info("User logged in: {}", userId);
        return session;
    }

    public void logout() {
        currentSession.set(null);
        authenticated.set(false);
        currentUser = null;
        log.info("User logged out");
    }

    public boolean refreshSession() {
        AccountSession session = currentSession.get();
        if (session == null) {
            return false;
        }
        long newExpiry = System.currentTimeMillis() + 86_400_000L;
        // The user and token are kept and only the expiry moves; the authenticated flag is left as
        // it is.
        AccountSession refreshed = new AccountSession(session.userId(), session.token(), newExpiry);
        currentSession.set(refreshed);
        return true;
    }

    public boolean isAuthenticated() {
        return authenticated.get();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean hasOfflineAccess() {
        return offlineModeEnabled.get() && currentUser != null;
    }

    public void enableOfflineMode(boolean enabled) {
        offlineModeEnabled.set(enabled);
        log.info("Offline mode {}", enabled ? "enabled" : "disabled");
    }
}
