/*
 * A user in a voice session, with mute, deafen and speaking flags.
 */
package com.mivetix.core.social.voice;

public record VoiceParticipant(String userId, String displayName, boolean muted, boolean deafened, boolean speaking) {
}
