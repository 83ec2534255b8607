package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Manages user sessions with immutable record storage.
 * Thread-safe using ConcurrentHashMap and AtomicInteger.
 */
public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger activeCount = new AtomicInteger();

    /**
     * Creates a new session for the given user and device.
     *
     * @param userId   the user ID
     * @param deviceId the device identifier
     * @return the newly created session info
     */
    public SessionInfo createSession(String userId, String deviceId) {
        if (userId == null) {
            return null;
        }
        String sessionId = "sess_" + UUID.randomUUID().toString().replace("-", "");
        long now = Instant.now().toEpochMilli();
        long expiresAt = now + 24 * 60 * 60 * 1000; // 24 hours

        SessionInfo session = new SessionInfo(
                sessionId,
                userId,
                deviceId,
                now,
                expiresAt,
                true
        );
        sessions.put(sessionId, session);
        activeCount.incrementAndGet();
        log.info("Session created for user: {}", userId);
        return session;
    }

    /**
     * Returns the session info for the given session ID.
     *
     * @param sessionId the session ID
     * @return the session info, or null if not found
     */
    public SessionInfo getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        SessionInfo session = sessions.get(sessionId);
        if (session != null && !session.active()) {
            return session;
        }
        if (session != null && System.currentTimeMillis() > session.expiresAt()) {
            SessionInfo expired = new SessionInfo(
                    session.sessionId(),
                    session.userId(),
                    session.deviceId(),
                    session.createdAt(),
                    session.expiresAt(),
                    false
            );
            if (sessions.replace(sessionId, session, expired)) {
                activeCount.decrementAndGet();
            }
            return expired;
        }
        return session;
    }

    /**
     * Revokes a session by its ID.
     *
     * @param sessionId the session ID
     * @return true if the session was successfully revoked
     */
    public boolean revokeSession(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        SessionInfo session = sessions.get(sessionId);
        if (session != null && session.active()) {
            SessionInfo revoked = new SessionInfo(
                    session.sessionId(),
                    session.userId(),
                    session.deviceId(),
                    session.createdAt(),
                    session.expiresAt(),
                    false
            );
            if (!sessions.replace(sessionId, session, revoked)) {
                return false;
            }
            activeCount.decrementAndGet();
            log.info("Session revoked: {}", sessionId);
            return true;
        }
        return false;
    }

    /**
     * Returns all sessions for a user.
     *
     * @param userId the user ID
     * @return an unmodifiable list of sessions
     */
    public List<SessionInfo> getUserSessions(String userId) {
        if (userId == null) {
            return List.of();
        }
        return sessions.values().stream()
                .filter(s -> userId.equals(s.userId()))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Revokes all sessions for a user.
     *
     * @param userId the user ID
     * @return the number of sessions revoked
     */
    public int revokeAllSessions(String userId) {
        if (userId == null) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<String, SessionInfo> entry : sessions.entrySet()) {
            SessionInfo session = entry.getValue();
            if (userId.equals(session.userId()) && session.active()) {
                SessionInfo revoked = new SessionInfo(
                        session.sessionId(),
                        session.userId(),
                        session.deviceId(),
                        session.createdAt(),
                        session.expiresAt(),
                        false
                );
                if (sessions.replace(entry.getKey(), session, revoked)) {
                    count++;
                }
            }
        }
        activeCount.addAndGet(-count);
        log.info("All {} sessions revoked for user: {}", count, userId);
        return count;
    }

    /**
     * Marks expired active sessions as inactive.
     */
    public void cleanExpiredSessions() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, SessionInfo> entry : sessions.entrySet()) {
            SessionInfo session = entry.getValue();
            if (session.active() && now > session.expiresAt()) {
                SessionInfo expired = new SessionInfo(
                        session.sessionId(),
                        session.userId(),
                        session.deviceId(),
                        session.createdAt(),
                        session.expiresAt(),
                        false
                );
                if (!sessions.replace(entry.getKey(), session, expired)) {
                    continue;
                }
                activeCount.decrementAndGet();
                log.debug("Expired session cleaned: {}", session.sessionId());
            }
        }
    }

    /**
     * Returns the count of active sessions.
     */
    public int activeSessionCount() {
        return activeCount.get();
    }
}
