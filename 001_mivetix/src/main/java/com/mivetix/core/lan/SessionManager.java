package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing LAN sessions.
 * Handles session creation, device management, and lifecycle.
 */
public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    private final Map<String, LANSession> sessions = new ConcurrentHashMap<>();

    /**
     * Creates a new LAN session.
     *
     * @param deviceId    the device that creates the session
     * @param sessionName the name of the session
     * @return the created session
     */
    public LANSession createSession(String deviceId, String sessionName) {
        String id = UUID.randomUUID().toString();
        List<String> devices = new ArrayList<>();
        devices.add(deviceId);

        LANSession session = new LANSession(
                id,
                deviceId,
                sessionName,
                devices,
                Instant.now(),
                true
        );
        sessions.put(id, session);
        log.info("Session created: {} - {} by {}", id, sessionName, deviceId);
        return session;
    }

    /**
     * Gets a session by its ID.
     *
     * @param sessionId the session identifier
     * @return the session, or null if not found
     */
    public LANSession getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Joins a device to an existing session.
     *
     * @param sessionId the session to join
     * @param deviceId  the device joining
     * @return true if successfully joined
     */
    public boolean joinSession(String sessionId, String deviceId) {
        LANSession existing = sessions.get(sessionId);
        if (existing == null || !existing.active()) {
            return false;
        }

        // Add device to connected devices (session object is immutable)
        List<String> devices = new ArrayList<>(existing.connectedDevices());
        if (devices.contains(deviceId)) {
            return false;
        }
        devices.add(deviceId);

        LANSession updated = new LANSession(
                sessionId,
                existing.deviceId(),
                existing.sessionName(),
                devices,
                existing.createdAt(),
                true
        );
        if (!sessions.replace(sessionId, existing, updated)) {
            return joinSession(sessionId, deviceId);
        }
        log.info("Device {} joined session {}", deviceId, sessionId);
        return true;
    }

    /**
     * Leaves a session.
     *
     * @param sessionId the session to leave
     * @param deviceId  the device leaving
     * @return true if successfully left
     */
    public boolean leaveSession(String sessionId, String deviceId) {
        LANSession existing = sessions.get(sessionId);
        if (existing == null) {
            return false;
        }

        List<String> devices = new ArrayList<>(existing.connectedDevices());
        if (!devices.remove(deviceId)) {
            return false;
        }

        LANSession updated = new LANSession(
                sessionId,
                existing.deviceId(),
                existing.sessionName(),
                devices,
                existing.createdAt(),
                !devices.isEmpty()
        );
        sessions.put(sessionId, updated);
        log.info("Device {} left session {}", deviceId, sessionId);
        return true;
    }

    /**
     * Ends a session.
     *
     * @param sessionId the session to end
     * @return true if successfully ended
     */
    public boolean endSession(String sessionId) {
        LANSession existing = sessions.get(sessionId);
        if (existing == null) {
            return false;
        }

        LANSession ended = new LANSession(
                sessionId,
                existing.deviceId(),
                existing.sessionName(),
                existing.connectedDevices(),
                existing.createdAt(),
                false
        );
        if (!sessions.replace(sessionId, existing, ended)) {
            return endSession(sessionId);
        }
        log.info("Session ended: {}", sessionId);
        return true;
    }

    /**
     * Gets all active sessions.
     *
     * @return list of active sessions
     */
    public List<LANSession> getActiveSessions() {
        return sessions.values().stream()
                .filter(LANSession::active)
                .toList();
    }

    /**
     * Gets the device IDs connected to a session.
     *
     * @param sessionId the session identifier
     * @return list of connected device IDs
     */
    public List<String> getSessionDevices(String sessionId) {
        LANSession session = sessions.get(sessionId);
        return session == null ? List.of() : List.copyOf(session.connectedDevices());
    }

    /**
     * Returns the internal sessions map.
     *
     * @return the sessions map
     */
    Map<String, LANSession> getSessions() {
        return sessions;
    }
}
