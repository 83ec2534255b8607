/*
 * Records game sessions by random id and tracks which one is active. Starting a session makes it
 * the active one. Ending a session stamps its end time, and clears the active marker only when it
 * names that session. Sessions are never removed, so the history lists every session ever started,
 * in the map's unspecified order.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);
    private final ConcurrentHashMap<String, GameSession> sessions = new ConcurrentHashMap<>();
    private final AtomicReference<String> activeSessionId = new AtomicReference<>();

    public GameSession startSession(String profileId) {
        if (profileId == null) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        GameSession session = new GameSession(id, profileId, System.currentTimeMillis(), null);
        sessions.put(id, session);
        // Any previously active session stays open in the history, with no end time.
        activeSessionId.set(id);
        log.info("Session started: {} for profile {}", id, profileId);
        return session;
    }

    public void endSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        // Ending a session twice moves its end time to the later call.
        sessions.computeIfPresent(sessionId, (k, s) ->
                new GameSession(s.id(), s.profileId(), s.startTime(), System.currentTimeMillis()));
        // Ending a session that is no longer active leaves the current active id untouched.
        activeSessionId.compareAndSet(sessionId, null);
        log.info("Session ended: {}", sessionId);
    }

    public GameSession getActiveSession() {
        String id = activeSessionId.get();
        return id != null ? sessions.get(id) : null;
    }

    public List<GameSession> getSessionHistory() {
        return Collections.unmodifiableList(new ArrayList<>(sessions.values()));
    }

    public long getSessionDuration(String sessionId) {
        // An unknown id returns -1, and a null id makes ConcurrentHashMap.get throw
        // NullPointerException.
        GameSession session = sessions.get(sessionId);
        if (session == null) {
            return -1;
        }
        // An open session is measured up to now: a session started at 1,000 and read at 6,000
        // gives 5,000 ms.
        long end = session.endTime() != null ? session.endTime() : System.currentTimeMillis();
        return end - session.startTime();
    }

    public boolean isSessionActive() {
        return activeSessionId.get() != null;
    }
}
