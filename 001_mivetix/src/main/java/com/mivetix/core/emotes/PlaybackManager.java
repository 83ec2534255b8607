/*
 * Tracks one playback state per emote id: play creates a fresh state at position 0, pause and
 * resume flip the paused flag, and stop removes the state. A paused emote still has playing set in
 * its state, but isPlaying and activePlaybacks require playing and not paused, so it is left out
 * of both. Position is kept across pause and resume and reads 0 for unknown ids.
 */
package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PlaybackManager {

    private static final Logger log = LoggerFactory.getLogger(PlaybackManager.class);

    private record PlaybackState(String emoteId, boolean playing, boolean paused, int position) {
        PlaybackState withPlaying(boolean playing) {
            // Clears paused and resets position to 0 whatever the argument.
            return new PlaybackState(emoteId, playing, false, 0);
        }

        PlaybackState withPaused(boolean paused) {
            // Keeps playing true and the position, so pause and resume do not lose the place.
            return new PlaybackState(emoteId, true, paused, position);
        }

        PlaybackState withPosition(int position) {
            return new PlaybackState(emoteId, playing, paused, position);
        }
    }

    private final Map<String, PlaybackState> playbacks = new ConcurrentHashMap<>();

    public boolean play(String emoteId) {
        if (emoteId == null) {
            return false;
        }
        // Replaces any existing state, so playing a paused emote restarts it unpaused at 0.
        playbacks.put(emoteId, new PlaybackState(emoteId, true, false, 0));
        log.info("Playing emote: {}", emoteId);
        return true;
    }

    public boolean stop(String emoteId) {
        boolean removed = playbacks.remove(emoteId) != null;
        if (removed) {
            log.info("Stopped emote: {}", emoteId);
        }
        return removed;
    }

    public boolean pause(String emoteId) {
        PlaybackState state = playbacks.get(emoteId);
        // playing stays true while paused, so pausing an already paused emote succeeds again.
        if (state != null && state.playing()) {
            playbacks.put(emoteId, state.withPaused(true));
            log.info("Paused emote: {}", emoteId);
            return true;
        }
        return false;
    }

    public boolean resume(String emoteId) {
        PlaybackState state = playbacks.get(emoteId);
        // Only a paused state resumes; a running one returns false.
        if (state != null && state.paused()) {
            playbacks.put(emoteId, state.withPaused(false));
            log.info("Resumed emote: {}", emoteId);
            return true;
        }
        return false;
    }

    public boolean isPlaying(String emoteId) {
        PlaybackState state = playbacks.get(emoteId);
        return state != null && state.playing() && !state.paused();
    }

    public int playbackPosition(String emoteId) {
        PlaybackState state = playbacks.get(emoteId);
        return state != null ? state.position() : 0;
    }

    public Set<String> activePlaybacks() {
        // Filtered through isPlaying, so paused emotes are excluded; three states with one paused
        // give a set of two.
        return playbacks.keySet().stream()
                .filter(this::isPlaying)
                .collect(Collectors.toUnmodifiableSet());
    }

    public int activeCount() {
        // Builds the whole set on each call just to count it.
        return activePlaybacks().size();
    }

    public void stopAll() {
        playbacks.clear();
        log.info("Stopped all playbacks");
    }
}
