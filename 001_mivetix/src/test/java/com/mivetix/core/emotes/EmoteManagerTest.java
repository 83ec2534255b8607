/*
 * Drives an emote through library search, loading, playback states and network broadcast, using an
 * EmoteManager built directly. Playing needs a prior load, and resume works only from pause. The
 * broadcast with a null player id does not appear among "p-1"'s received emotes.
 */
package com.mivetix.core.emotes;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EmoteManagerTest {

    @Test
    void aLoadedEmotePlaysPausesResumesAndIsBroadcast() {
        EmoteManager emotes = new EmoteManager();
        assertEquals(3, emotes.emoteLibrary().search("hand").size());
        assertFalse(emotes.playEmote("wave"), "not loaded yet");

        var clip = emotes.loadEmote("wave", "json");
        // The loaded clip takes its 2000 duration from the library entry, and its JSON bytes carry
        // the emote's name.
        assertEquals(2000, clip.duration(), "the library's duration");
        assertTrue(new String(clip.data(), java.nio.charset.StandardCharsets.UTF_8).contains("\"name\":\"Wave\""));
        // An id missing from the library makes loadEmote throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> emotes.loadEmote("moonwalk", "json"));
        // Loading one emote creates one timeline.
        assertEquals(1, emotes.timelineManager().timelineCount());
        assertTrue(emotes.playEmote("wave"));
        assertTrue(emotes.pauseEmote("wave"));
        assertFalse(emotes.playbackManager().isPlaying("wave"));
        assertTrue(emotes.resumeEmote("wave"));
        assertFalse(emotes.resumeEmote("wave"), "only a paused emote resumes");
        assertTrue(emotes.stopEmote("wave"));

        emotes.broadcastEmote("p-1", "wave", 250);
        emotes.broadcastEmote(null, "wave", 0);
        assertEquals(List.of(new NetworkSyncManager.ReceivedEmote("p-1", "wave", 250)),
                emotes.networkSyncManager().receivedEmotes("p-1"));
        assertEquals(new EmoteDiagnostics.EmoteReport(2, 1, 2, 0), emotes.getDiagnosticReport());
    }
}
