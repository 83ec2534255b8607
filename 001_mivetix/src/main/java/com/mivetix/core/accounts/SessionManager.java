/*
 * Issues random UUID tokens that stay valid for 24 hours and keeps them in memory by token.
 * Sessions are never removed: revoking, expiring or validating past expiry replaces the record
 * with an inactive copy that keeps its times. A session counts as usable only while it is active
 * and not past expiresAt.
 */
package com.mivetix.core.accounts;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    public record Session(String token, String heroId, long createdAt,
                          long expiresAt, boolean active) {}

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public Session createSession(String heroId) {
        String token = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        // 86_400_000 ms is 24 × 60 × 60 × 1000, one day from creation.
        long expiresAt = now + 86_400_000L;
        Session session = new Session(token, heroId, now, expiresAt, true);
        sessions.put(token, session);
        log.info("Session created for hero: {}", heroId);
        return session;
    }

    public boolean validateSession(String token) {
        // Unknown and inactive tokens both give false.
        Session session = sessions.get(token);
        if (session == null) return false;
        if (!session.active()) return false;
        // A session exactly at expiresAt is still valid. Once past it, the session is stored as
        // inactive, so later calls fail on the active check.
        if (Instant.now().toEpochMilli() > session.expiresAt()) {
            Session expired = new Session(session.token(), session.heroId(),
                    session.createdAt(), session.expiresAt(), false);
            sessions.put(token, expired);
            return false;
        }
        return true;
    }

    public Session getSession(String token) {
        return sessions.get(token);
    }

    public boolean revokeSession(String token) {
        Session session = sessions.get(token);
        if (session != null) {
            // Returns true even for a session that is already inactive, since only existence is
            // checked.
            Session revoked = new Session(session.token(), session.heroId(),
                    session.createdAt(), session.expiresAt(), false);
            sessions.put(token, revoked);
            log.info("Session revoked for hero: {}", session.heroId());
            return true;
        }
        return false;
    }

    public List<Session> getActiveSessions(String heroId) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            // A session past expiresAt is not active, whether or not it was validated.
            if (session.heroId().equals(heroId) && session.active()
                    && Instant.now().toEpochMilli() <= session.expiresAt()) {
                result.add(session);
            }
        }
        // Returns an unmodifiable snapshot; the clock is read again for each session.
        return List.copyOf(result);
    }

    public int sessionCount(String heroId) {
        // Counts only sessions that are active and unexpired.
        return getActiveSessions(heroId).size();
    }

    /**
     * Staleness uses age since createdAt, not expiresAt. With maxAgeMs 3_600_000, a session
     * created two hours ago is deactivated even though its one-day expiry is far off. Inactive
     * sessions are skipped, so each one is logged only once.
     */
    public void expireStaleSessions(long maxAgeMs) {
        long now = Instant.now().toEpochMilli();
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            if (session.active() && (now - session.createdAt()) > maxAgeMs) {
                Session expired = new Session(session.token(), session.heroId(),
                        session.createdAt(), session.expiresAt(), false);
                // Replacing the value of an existing key while iterating a ConcurrentHashMap is
                // allowed and does not throw.
                sessions.put(entry.getKey(), expired);
                log.info("Session expired (stale) for hero: {}", session.heroId());
            }
        }
    }
}
