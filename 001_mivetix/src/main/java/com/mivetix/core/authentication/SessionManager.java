/*
 * Creates, looks up, refreshes and revokes login sessions held in memory, with an index from user
 * id to that user's session ids. SessionToken is an immutable record, so every change builds a new
 * copy and puts it back under the same id. A session is valid when it is active and its expiresAt
 * is still in the future. Revoked or expired tokens stay in the maps and are filtered out by the
 * readers.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Maps a session id to its current token; revoking replaces the token rather than removing it.
     */
    private final ConcurrentHashMap<String, SessionToken> sessions = new ConcurrentHashMap<>();
    /**
     * Maps a user id to every session id created for that user, including revoked and expired
     * ones.
     */
    private final ConcurrentHashMap<String, List<String>> userSessions = new ConcurrentHashMap<>();

    public record SessionToken(
            String sessionId,
            String userId,
            String provider,
            long createdAt,
            long expiresAt,
            boolean active
    ) {}

    /**
     * Returns null for a null user or provider; otherwise returns a new active token expiring
     * ttlMs from now, e.g. 3,600,000 gives one hour.
     */
    public SessionToken createSession(String userId, String provider, long ttlMs) {
        if (userId == null || provider == null) {
            log.warn("Cannot create session with null userId or provider");
            return null;
        }
        String sessionId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        long expiresAt = now + ttlMs;
        SessionToken token = new SessionToken(sessionId, userId, provider, now, expiresAt, true);
        sessions.put(sessionId, token);
        // CopyOnWriteArrayList lets getActiveSessions and revokeAllForUser iterate while another
        // thread adds a session.
        userSessions.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(sessionId);
        log.debug("Created session {} for user {}", sessionId, userId);
        return token;
    }

    public SessionToken getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return sessions.get(sessionId);
    }

    /**
     * Returns true for any known id, even one already revoked or expired; expiresAt is kept
     * unchanged.
     */
    public boolean revokeSession(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        SessionToken token = sessions.get(sessionId);
        if (token == null) {
            return false;
        }
        SessionToken revoked = new SessionToken(
                token.sessionId(), token.userId(), token.provider(),
                token.createdAt(), token.expiresAt(), false
        );
        sessions.put(sessionId, revoked);
        log.debug("Revoked session {}", sessionId);
        return true;
    }

    public boolean refreshSession(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        SessionToken token = sessions.get(sessionId);
        // Revoked or already expired sessions cannot be revived; only a live one is extended.
        if (token == null || !token.active() || token.expiresAt() <= System.currentTimeMillis()) {
            return false;
        }
        // The new expiry is one hour from now regardless of the ttl the session was created with;
        // createdAt is kept.
        long newExpiry = System.currentTimeMillis() + 3_600_000;
        SessionToken refreshed = new SessionToken(
                token.sessionId(), token.userId(), token.provider(),
                token.createdAt(), newExpiry, true
        );
        sessions.put(sessionId, refreshed);
        log.debug("Refreshed session {}", sessionId);
        return true;
    }

    public List<SessionToken> getActiveSessions(String userId) {
        if (userId == null) {
            return List.of();
        }
        List<String> ids = userSessions.get(userId);
        if (ids == null) {
            return List.of();
        }
        // Ids whose tokens are missing, inactive or expired are dropped, and the clock is read
        // anew for each token.
        return ids.stream()
                .map(sessions::get)
                .filter(t -> t != null && t.active() && t.expiresAt() > System.currentTimeMillis())
                .collect(Collectors.toList());
    }

    public boolean isValid(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        SessionToken token = sessions.get(sessionId);
        if (token == null) {
            return false;
        }
        return token.active() && token.expiresAt() > System.currentTimeMillis();
    }

    /**
     * Looks only at time: unknown ids count as expired, while a revoked token before its expiry
     * does not.
     */
    public boolean isExpired(String sessionId) {
        if (sessionId == null) {
            return true;
        }
        SessionToken token = sessions.get(sessionId);
        if (token == null) {
            return true;
        }
        return token.expiresAt() <= System.currentTimeMillis();
    }

    public void revokeAllForUser(String userId) {
        if (userId == null) {
            return;
        }
        List<String> ids = userSessions.get(userId);
        if (ids != null) {
            // Each token is rebuilt inactive with its expiry unchanged; the iteration sees the
            // list as it was when the loop began, so a session added meanwhile is skipped.
            for (String sid : ids) {
                SessionToken token = sessions.get(sid);
                if (token != null) {
                    SessionToken revoked = new SessionToken(
                            token.sessionId(), token.userId(), token.provider(),
                            token.createdAt(), token.expiresAt(), false
                    );
                    sessions.put(sid, revoked);
                }
            }
            log.debug("Revoked all sessions for user {}", userId);
        }
    }

    /**
     * Scans every stored session, old revoked ones included, against a single clock reading.
     */
    public int activeCount() {
        long now = System.currentTimeMillis();
        return (int) sessions.values().stream()
                .filter(t -> t.active() && t.expiresAt() > now)
                .count();
    }
}
