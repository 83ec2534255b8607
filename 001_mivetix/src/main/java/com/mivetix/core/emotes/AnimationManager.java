package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AnimationManager {

    private static final Logger log = LoggerFactory.getLogger(AnimationManager.class);

    /**
     * The array is cloned on the way in and on the way out, so neither the caller's array nor a
     * returned one can alter a stored clip.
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

    public AnimationClip loadAnimation(String emoteId, String format) {
        if (emoteId == null || format == null) {
            throw new IllegalArgumentException("emoteId and format must not be null");
        }
        byte[] data = new byte[]{1, 2, 3, 4};
        // The remainder of hashCode by 5000 lies in -4999..4999, and abs maps it to 0..4999, so
        // durations span 1000..5999 ms. A hash of 12345 gives 2345, so 3345 ms. The same id always
        // yields the same duration.
        int duration = 1000 + Math.abs(emoteId.hashCode() % 5000);
        AnimationClip clip = new AnimationClip(emoteId, format, duration, data);
        // Loading an id again replaces its earlier clip.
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
        return Set.copyOf(clips.keySet());
    }

    public int animationCount() {
        return clips.size();
    }

    public boolean isLoaded(String emoteId) {
        return clips.containsKey(emoteId);
    }
}
