/*
 * Tracks live voice sessions in a concurrent map keyed by each session's own id. A caller creates
 * a session for a channel, then users join and leave it by session id. When the last participant
 * leaves, the session is marked TERMINATED and dropped from the map. Lookups by channel scan every
 * session.
 */
package com.mivetix.core.social.voice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoiceSessionManager {

    private static final Logger log = LoggerFactory.getLogger(VoiceSessionManager.class);

    private final Map<String, VoiceSession> sessions = new ConcurrentHashMap<>();

    public VoiceSession createSession(String channelId) {
        VoiceSession session = new VoiceSession(channelId);
        // Nothing stops two sessions for the same channel; each gets its own key.
        sessions.put(session.sessionId(), session);
        log.info("Voice session created for channel: {}", channelId);
        return session;
    }

    public VoiceSession getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public VoiceSession findSessionByChannel(String channelId) {
        // If several sessions share the channel, which one comes first follows ConcurrentHashMap's
        // unspecified iteration order; null means none matched.
        return sessions.values().stream()
            .filter(s -> s.channelId().equals(channelId))
            .findFirst()
            .orElse(null);
    }

    public void terminateSession(String sessionId) {
        VoiceSession session = sessions.get(sessionId);
        if (session != null) {
            // The state is set before removal so any caller still holding the session object sees
            // it as terminated.
            session.setState(SessionState.TERMINATED);
            sessions.remove(sessionId);
            log.info("Voice session terminated: {}", sessionId);
        }
    }

    public List<VoiceSession> listSessions() {
        return List.copyOf(sessions.values());
    }

    public int count() {
        return sessions.size();
    }

    public void clear() {
        // Unlike terminateSession, this drops sessions without setting their state to TERMINATED.
        sessions.clear();
    }

    public boolean joinSession(String sessionId, String userId, String displayName) {
        VoiceSession session = sessions.get(sessionId);
        if (session == null) {
            log.warn("Session not found: {}", sessionId);
            return false;
        }
        // A joining participant starts with all three flags false. False here means addParticipant
        // refused the add.
        boolean result = session.addParticipant(new VoiceParticipant(userId, displayName, false, false, false));
        if (result) {
            log.info("{} joined voice session: {}", displayName, sessionId);
        }
        return result;
    }

    public void leaveSession(String sessionId, String userId) {
        VoiceSession session = sessions.get(sessionId);
        if (session != null) {
            // The leave is logged whether or not the user was a participant.
            session.removeParticipant(userId);
            log.info("{} left voice session: {}", userId, sessionId);
            if (session.isEmpty()) {
                terminateSession(sessionId);
            }
        }
    }
}
