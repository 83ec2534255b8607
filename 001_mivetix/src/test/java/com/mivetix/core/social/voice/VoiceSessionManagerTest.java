/*
 * Checks voice sessions: each user joins once, a session stays findable by its channel while
 * anyone remains, and the last user to leave ends it, after which it refuses new participants.
 */
package com.mivetix.core.social.voice;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VoiceSessionManagerTest {

    @Test
    void sessionsTakeEachUserOnceAndEndWithTheLastOneOut() {
        VoiceSessionManager voice = new VoiceSessionManager();
        var session = voice.createSession("party-chat");
        assertTrue(voice.joinSession(session.sessionId(), "u-a", "A"));
        assertFalse(voice.joinSession(session.sessionId(), "u-a", "A"), "already joined");
        assertTrue(voice.joinSession(session.sessionId(), "u-b", "B"));
        assertEquals(2, session.participants().size());
        voice.leaveSession(session.sessionId(), "u-a");
        // With one user left, the session is still listed under its channel.
        assertSame(session, voice.findSessionByChannel("party-chat"));
        voice.leaveSession(session.sessionId(), "u-b");
        assertNull(voice.getSession(session.sessionId()), "the last one out ends the session");
        // The ended session object itself rejects new participants, not just the manager.
        assertFalse(session.addParticipant(new VoiceParticipant("u-c", "C", false, false, false)), "ended");
    }
}
