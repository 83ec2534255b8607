/*
 * Builds and wires the emote subsystem: one library shared with the animation manager, plus
 * timeline, playback, sync and diagnostics components, all created in the constructor and exposed
 * through accessors. Loading an emote counts it, builds the clip, then creates a timeline from the
 * clip's duration. Playback is allowed only for emotes already loaded, while stop, pause and
 * resume go straight to PlaybackManager. Broadcasts are counted before being handed to the sync
 * manager.
 */
package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

public class EmoteManager {

    private static final Logger log = LoggerFactory.getLogger(EmoteManager.class);

    private final AnimationManager animationManager;
    private final TimelineManager timelineManager;
    private final PlaybackManager playbackManager;
    private final NetworkSyncManager networkSyncManager;
    private final EmoteLibrary emoteLibrary;
    private final EmoteDiagnostics diagnostics;

    public EmoteManager() {
        // The library is created first because AnimationManager takes it in its constructor.
        this.emoteLibrary = new EmoteLibrary();
        this.animationManager = new AnimationManager(emoteLibrary);
        this.timelineManager = new TimelineManager();
        this.playbackManager = new PlaybackManager();
        this.networkSyncManager = new NetworkSyncManager();
        this.diagnostics = new EmoteDiagnostics();
    }

    public AnimationManager animationManager() {
        return animationManager;
    }

    public TimelineManager timelineManager() {
        return timelineManager;
    }

    public PlaybackManager playbackManager() {
        return playbackManager;
    }

    public NetworkSyncManager networkSyncManager() {
        return networkSyncManager;
    }

    public EmoteLibrary emoteLibrary() {
        return emoteLibrary;
    }

    public EmoteDiagnostics diagnostics() {
        return diagnostics;
    }

    public AnimationManager.AnimationClip loadEmote(String emoteId, String format) {
        // Counted before loadAnimation runs, so a load that throws for an unknown emote or format
        // still raises the load total, and no timeline is made.
        diagnostics.recordLoad(emoteId);
        AnimationManager.AnimationClip clip = animationManager.loadAnimation(emoteId, format);
        // The timeline uses the clip's duration, which is the library's for the emote.
        timelineManager.createTimeline(emoteId, clip.duration());
        log.info("Loaded emote: {} (format: {})", emoteId, format);
        return clip;
    }

    public boolean playEmote(String emoteId) {
        // Gate on the animation cache: an emote must have gone through loadEmote, and not been
        // unloaded, before it can play; a refused play is not counted.
        if (!animationManager.isLoaded(emoteId)) {
            return false;
        }
        diagnostics.recordPlay(emoteId);
        // A replay restarts at position 0 because PlaybackManager replaces the state.
        return playbackManager.play(emoteId);
    }

    public boolean stopEmote(String emoteId) {
        return playbackManager.stop(emoteId);
    }

    public boolean pauseEmote(String emoteId) {
        return playbackManager.pause(emoteId);
    }

    public boolean resumeEmote(String emoteId) {
        return playbackManager.resume(emoteId);
    }

    public void broadcastEmote(String playerId, String emoteId, int timestamp) {
        // Counted even when the sync manager drops the call for a null player or emote id.
        diagnostics.recordSync(playerId);
        networkSyncManager.broadcastEmote(playerId, emoteId, timestamp);
    }

    public EmoteDiagnostics.EmoteReport getDiagnosticReport() {
        return diagnostics.generateReport();
    }
}
