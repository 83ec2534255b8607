package com.mivetix.core.social.voice;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A voice session on one channel, with a random id and its participants keyed by user id. It
 * starts ACTIVE.
 */
public class VoiceSession {

    private final String sessionId = UUID.randomUUID().toString();
    private final String channelId;
    private final Map<String, VoiceParticipant> participants = new ConcurrentHashMap<>();
    private volatile SessionState state = SessionState.ACTIVE;

    public VoiceSession(String channelId) {
        this.channelId = channelId;
    }

    public String sessionId() {
        return sessionId;
    }

    public String channelId() {
        return channelId;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    /**
     * Refuses a user who is already in the session, and anyone once the session is TERMINATED.
     */
    public boolean addParticipant(VoiceParticipant participant) {
        if (state == SessionState.TERMINATED) return false;
        return participants.putIfAbsent(participant.userId(), participant) == null;
    }

    public void removeParticipant(String userId) {
        participants.remove(userId);
    }

    public List<VoiceParticipant> participants() {
        return List.copyOf(participants.values());
    }

    public boolean isEmpty() {
        return participants.isEmpty();
    }
}
