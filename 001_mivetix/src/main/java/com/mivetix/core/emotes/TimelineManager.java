/*
 * Keeps emote animation timelines in memory, each stored under a random UUID in a concurrent map.
 * Timelines and keyframes are immutable records. Adding a keyframe builds a new timeline with the
 * keyframe list re-sorted by time, then swaps it into the map in one atomic step. Callers create a
 * timeline first and use the returned id for keyframe, lookup and removal calls.
 */
package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages animation timelines for emotes.
 */
public class TimelineManager {

    private static final Logger log = LoggerFactory.getLogger(TimelineManager.class);
    private final Map<String, AnimationTimeline> timelines = new ConcurrentHashMap<>();

    public record Keyframe(int time, Map<String, Object> state) {
        public Keyframe {
            // Copying makes the state unmodifiable and detached from the caller's map; Map.copyOf
            // throws NullPointerException on a null map, key or value.
            state = Map.copyOf(state);
        }
    }

    public record AnimationTimeline(
            String id,
            String emoteId,
            int duration,
            List<Keyframe> keyframes
    ) {
        public AnimationTimeline {
            keyframes = List.copyOf(keyframes);
        }
    }

    public AnimationTimeline createTimeline(String emoteId, int duration) {
        String id = UUID.randomUUID().toString();
        AnimationTimeline timeline = new AnimationTimeline(id, emoteId, duration, List.of());
        timelines.put(id, timeline);
        log.info("Created timeline {} for emote {} ({}ms)", id, emoteId, duration);
        return timeline;
    }

    public boolean addKeyframe(String timelineId, int time, Map<String, Object> state) {
        // computeIfPresent runs the copy-add-sort-replace step atomically for this key, so two
        // concurrent adds cannot drop each other's keyframe; an unknown id yields null and no
        // entry is created.
        AnimationTimeline updated = timelines.computeIfPresent(timelineId, (id, timeline) -> {
            Keyframe keyframe = new Keyframe(time, state);
            List<Keyframe> newKeyframes = new ArrayList<>(timeline.keyframes());
            newKeyframes.add(keyframe);
            // ArrayList sorting is stable, so keyframes with equal times stay in insertion order;
            // times are not checked against the duration.
            newKeyframes.sort((a, b) -> Integer.compare(a.time(), b.time()));
            return new AnimationTimeline(timelineId, timeline.emoteId(), timeline.duration(), newKeyframes);
        });
        if (updated == null) return false;
        log.info("Added keyframe at {}ms to timeline {}", time, timelineId);
        return true;
    }

    public List<Keyframe> getKeyframes(String timelineId) {
        AnimationTimeline timeline = timelines.get(timelineId);
        return timeline != null ? List.copyOf(timeline.keyframes()) : List.of();
    }

    public boolean removeTimeline(String timelineId) {
        boolean removed = timelines.remove(timelineId) != null;
        if (removed) log.info("Removed timeline: {}", timelineId);
        return removed;
    }

    public AnimationTimeline getTimeline(String timelineId) {
        return timelines.get(timelineId);
    }

    public int timelineCount() {
        return timelines.size();
    }

    public void clear() {
        timelines.clear();
    }
}
