/*
 * Turns library emote definitions into byte clips and caches them by emote id. loadAnimation looks
 * up the definition in the EmoteLibrary given at construction, serializes it with Gson to UTF-8
 * JSON, and stores the clip, replacing any earlier clip for that id. The other methods read or
 * drop cache entries. AnimationClip copies its byte array on the way in and on each read, so
 * neither the loader's array nor a caller's copy can alter a cached clip.
 */
package com.mivetix.core.emotes;

import com.google.gson.Gson;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AnimationManager {

    private static final Logger log = LoggerFactory.getLogger(AnimationManager.class);
    private static final Gson GSON = new Gson();

    /**
     * Every data() call allocates a fresh copy, so two reads return separate arrays with equal
     * contents.
     */
    public record AnimationClip(String emoteId, String format, int duration, byte[] data) {
        public AnimationClip {
            data = data.clone();
        }

        public byte[] data() {
            return data.clone();
        }
    }

    private final Map<String, AnimationClip> clips = new ConcurrentHashMap<>();
    private final EmoteLibrary library;

    public AnimationManager(EmoteLibrary library) {
        this.library = library;
    }

    /**
     * The clip is the emote's definition in the library, encoded in the requested format, and
     * lasts as long as the definition says. An emote the library does not hold, or a format other
     * than "json", throws IllegalArgumentException.
     */
    public AnimationClip loadAnimation(String emoteId, String format) {
        // The null check comes first so a null id never reaches the library lookup.
        if (emoteId == null || format == null) {
            throw new IllegalArgumentException("emoteId and format must not be null");
        }
        EmoteLibrary.EmoteDefinition definition = library.get(emoteId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown emote: " + emoteId);
        }
        // The format is stored as given, so "JSON" passes and the clip reports "JSON".
        if (!"json".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("Unsupported animation format: " + format);
        }
        byte[] data = GSON.toJson(definition).getBytes(StandardCharsets.UTF_8);
        int duration = definition.duration();
        AnimationClip clip = new AnimationClip(emoteId, format, duration, data);
        // A reload replaces the cached clip for the same id.
        clips.put(emoteId, clip);
        log.info("Loaded animation: {} (format: {}, duration: {}ms)", emoteId, format, duration);
        return clip;
    }

    public boolean unloadAnimation(String emoteId) {
        boolean removed = clips.remove(emoteId) != null;
        if (removed) {
            log.info("Unloaded animation: {}", emoteId);
        }
        return removed;
    }

    public AnimationClip getAnimation(String emoteId) {
        return clips.get(emoteId);
    }

    public Set<String> loadedAnimations() {
        // A snapshot of the ids; later loads or unloads do not change the returned set.
        return Set.copyOf(clips.keySet());
    }

    public int animationCount() {
        return clips.size();
    }

    public boolean isLoaded(String emoteId) {
        return clips.containsKey(emoteId);
    }
}
