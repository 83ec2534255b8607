/*
 * Tracks device sessions in memory, keyed by a random UUID string, and answers device or user
 * lookups by scanning every stored session. A session is never removed. Ending it stores a copy
 * with the active flag cleared, so per-user listings include ended sessions, while device lookups
 * see only active ones.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages device sessions.
 */
public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Maps session id to session. Records are replaced rather than changed, since endSession
     * writes a new copy under the same id.
     */
    private final ConcurrentMap<String, DeviceSession> sessions = new ConcurrentHashMap<>();

    /**
     * Returns null when either id is null. Otherwise it opens a new session every time, so one
     * device can hold several active sessions at once.
     */
    public DeviceSession startSession(String userId, String deviceId) {
        if (userId == null || deviceId == null) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        DeviceSession session = new DeviceSession(id, userId, deviceId, System.currentTimeMillis(), true);
        sessions.put(id, session);
        log.info("Session started: {} for user {} on device {}", id, userId, deviceId);
        return session;
    }

    public void endSession(String sessionId) {
        if (sessionId == null) return;
        DeviceSession existing = sessions.get(sessionId);
        if (existing != null) {
            // Keeps the id, user, device and start time, and flips only the active flag. An
            // unknown id is ignored without logging.
            sessions.put(sessionId, new DeviceSession(existing.id(), existing.userId(), existing.deviceId(),
                    existing.startTime(), false));
            log.info("Session ended: {}", sessionId);
        }
    }

    public DeviceSession getActiveSession(String deviceId) {
        if (deviceId == null) return null;
        // If a device has more than one active session, which one comes first depends on the map's
        // iteration order.
        return sessions.values().stream()
                .filter(s -> s.deviceId().equals(deviceId) && s.active())
                .findFirst()
                .orElse(null);
    }

    public List<DeviceSession> getUserSessions(String userId) {
        if (userId == null) return List.of();
        return sessions.values().stream()
                .filter(s -> s.userId().equals(userId))
                .toList();
    }

    public boolean isOnline(String deviceId) {
        if (deviceId == null) return false;
        return sessions.values().stream()
                .anyMatch(s -> s.deviceId().equals(deviceId) && s.active());
    }
}
