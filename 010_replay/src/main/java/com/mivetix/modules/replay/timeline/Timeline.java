/*
 * Models a replay editing timeline: a base length in frames plus a list of segments, each a
 * half-open frame range [start, end) with a type, speed, label and enabled flag. The edit methods
 * change the segment list and then refresh totalFrames, which is the larger of the base length and
 * the furthest segment end. Adding, moving and shifting a segment also push enabled segments off
 * earlier enabled ones they overlap. Segments are mutable and shared, so edits made directly on a
 * TimelineSegment skip that upkeep.
 */
package com.mivetix.modules.replay.timeline;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class Timeline {

    private final String id;
    private String name;
    /**
     * Base length set at creation or by trimming; totalFrames may exceed it when segments run past
     * it.
     */
    private int durationFrames;
    private int fps;
    private String resolution;
    private final List<TimelineSegment> segments;
    private int totalFrames;

    public enum SegmentType {
        CLIP,
        TRANSITION,
        PAUSE,
        CUT
    }

    /**
     * Keeps startFrame <= endFrame by swapping the two whenever a constructor or setter would
     * leave them reversed.
     */
    public static final class TimelineSegment {
        private final String id;
        private int startFrame;
        private int endFrame;
        private SegmentType type;
        private double speed;
        private String label;
        private boolean enabled;

        public TimelineSegment(int startFrame, int endFrame, SegmentType type) {
            this(UUID.randomUUID().toString(), startFrame, endFrame, type, 1.0, "", true);
        }

        public TimelineSegment(int startFrame, int endFrame, SegmentType type, double speed, String label) {
            this(UUID.randomUUID().toString(), startFrame, endFrame, type, speed, label, true);
        }

        public TimelineSegment(String id, int startFrame, int endFrame, SegmentType type, double speed, String label, boolean enabled) {
            this.id = id;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.type = type;
            this.speed = speed;
            this.label = label;
            this.enabled = enabled;
            normalizeFrames();
        }

        /**
         * Example: start 50 and end 20 become start 20 and end 50, so the duration is never
         * negative.
         */
        private void normalizeFrames() {
            if (this.startFrame > this.endFrame) {
                int temp = this.startFrame;
                this.startFrame = this.endFrame;
                this.endFrame = temp;
            }
        }

        public String getId() {
            return id;
        }

        public int getStartFrame() {
            return startFrame;
        }

        /**
         * Each setter normalizes on its own, so setting the start past the current end swaps the
         * pair; callers changing both bounds must choose the order, as resolveOverlaps does.
         */
        public void setStartFrame(int startFrame) {
            this.startFrame = startFrame;
            normalizeFrames();
        }

        public int getEndFrame() {
            return endFrame;
        }

        public void setEndFrame(int endFrame) {
            this.endFrame = endFrame;
            normalizeFrames();
        }

        public SegmentType getType() {
            return type;
        }

        public void setType(SegmentType type) {
            this.type = type;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getDuration() {
            return endFrame - startFrame;
        }

        /** Moves the segment to start at startFrame, keeping its length. */
        public void moveTo(int startFrame) {
            // The old length is read before startFrame is overwritten.
            this.endFrame = startFrame + getDuration();
            this.startFrame = startFrame;
        }

        /**
         * Half-open: [10, 20) contains 10 through 19 but not 20, so back-to-back segments share no
         * frame.
         */
        public boolean containsFrame(int frame) {
            return frame >= startFrame && frame < endFrame;
        }

        /**
         * Strict comparisons mean touching segments such as [0, 10) and [10, 20) do not overlap.
         */
        public boolean overlaps(TimelineSegment other) {
            return this.startFrame < other.endFrame && other.startFrame < this.endFrame;
        }

        public TimelineSegment copy() {
            return new TimelineSegment(UUID.randomUUID().toString(), startFrame, endFrame, type, speed, label, enabled);
        }

        @Override
        public String toString() {
            return "TimelineSegment{" +
                    "id='" + id + '\'' +
                    ", start=" + startFrame +
                    ", end=" + endFrame +
                    ", type=" + type +
                    ", speed=" + speed +
                    ", label='" + label + '\'' +
                    ", enabled=" + enabled +
                    '}';
        }
    }

    private Timeline(String id, String name, int durationFrames, int fps, String resolution) {
        this.id = id;
        this.name = name;
        this.durationFrames = durationFrames;
        this.fps = fps;
        this.resolution = resolution;
        this.segments = new ArrayList<>();
        this.totalFrames = durationFrames;
    }

    public static Timeline create(String name, double durationSeconds, int fps) {
        // BigDecimal avoids binary rounding in the product and CEILING rounds fractions up: 2.5 s
        // at 30 fps gives 75 frames, while 1.01 s at 30 fps gives 30.3 and so 31.
        return create(name, (int) BigDecimal.valueOf(durationSeconds).multiply(BigDecimal.valueOf(fps))
                .setScale(0, RoundingMode.CEILING).doubleValue(), fps);
    }

    public static Timeline create(String name, int durationFrames, int fps) {
        // Each timeline gets a random id and starts at 1920x1080.
        return new Timeline(
                UUID.randomUUID().toString(),
                name,
                durationFrames,
                fps,
                "1920x1080"
        );
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDurationFrames() {
        return durationFrames;
    }

    public void setDurationFrames(int durationFrames) {
        this.durationFrames = durationFrames;
        recalcTotalFrames();
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public List<TimelineSegment> getSegments() {
        // The list is an unmodifiable copy, but its segments are the live objects.
        return List.copyOf(segments);
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public double getDuration() {
        return durationFrames;
    }

    public double getDurationSeconds() {
        // Floating division: 90 frames at 30 fps give 3.0; with fps 0 the result is Infinity or
        // NaN, not an exception.
        return (double) durationFrames / fps;
    }

    public void addSegment(TimelineSegment segment) {
        if (segment == null) {
            throw new IllegalArgumentException("segment must not be null");
        }
        segments.add(segment);
        recalcTotalFrames();
        detectAndResolveOverlaps();
    }

    public boolean removeSegment(String segmentId) {
        // Removal cannot create overlaps, so only the total is refreshed; an unknown id returns
        // false.
        boolean removed = segments.removeIf(s -> s.getId().equals(segmentId));
        if (removed) {
            recalcTotalFrames();
        }
        return removed;
    }

    public void moveSegment(String segmentId, int newStartFrame) {
        TimelineSegment segment = findSegment(segmentId);
        if (segment == null) {
            return;
        }

        // Absolute move, while shiftSegment moves relative to the current start; either may push
        // other overlapping segments later.
        segment.moveTo(newStartFrame);
        recalcTotalFrames();
        detectAndResolveOverlaps();
    }

    /**
     * The argument acts as a count of frames cut from the front: durationFrames shrinks by it
     * (never below 1) and every segment slides left by it. With 30, [20, 50) becomes [0, 20) and
     * [10, 25) is removed.
     */
    public void trimStart(int newStartFrame) {
        if (newStartFrame < 0) newStartFrame = 0;
        int delta = newStartFrame;
        durationFrames -= delta;
        if (durationFrames < 1) {
            durationFrames = 1;
        }

        // Removals are applied after the loop because removing from an ArrayList while iterating
        // it throws ConcurrentModificationException.
        List<TimelineSegment> toRemove = new ArrayList<>();
        for (TimelineSegment seg : segments) {
            int newSegStart = seg.getStartFrame() - delta;
            int newSegEnd = seg.getEndFrame() - delta;
            if (newSegEnd <= 0) {
                toRemove.add(seg);
            } else {
                // The new start is below the old end, so setting it first causes no swap; the end
                // is then held to at least 1.
                seg.setStartFrame(Math.max(0, newSegStart));
                seg.setEndFrame(Math.max(1, newSegEnd));
            }
        }
        segments.removeAll(toRemove);
        recalcTotalFrames();
    }

    public void trimEnd(int newEndFrame) {
        // The cut point is clamped to [1, totalFrames], so this can shorten the timeline but never
        // extend it.
        if (newEndFrame > totalFrames) {
            newEndFrame = totalFrames;
        }
        if (newEndFrame < 1) {
            newEndFrame = 1;
        }

        durationFrames = newEndFrame;

        List<TimelineSegment> toRemove = new ArrayList<>();
        for (TimelineSegment seg : segments) {
            // Segments starting at or after the cut are removed; one straddling it is cut there,
            // e.g. cutting at 100 turns [80, 130) into [80, 100).
            if (seg.getStartFrame() >= newEndFrame) {
                toRemove.add(seg);
            } else if (seg.getEndFrame() > newEndFrame) {
                seg.setEndFrame(newEndFrame);
            }
        }
        segments.removeAll(toRemove);
        recalcTotalFrames();
    }

    public TimelineSegment[] split(String segmentId, int frame) {
        TimelineSegment segment = findSegment(segmentId);
        if (segment == null) {
            throw new IllegalArgumentException("Segment not found: " + segmentId);
        }

        // Strictly inside keeps both parts non-empty: splitting [10, 40) at 25 gives [10, 25) and
        // [25, 40).
        if (frame <= segment.getStartFrame() || frame >= segment.getEndFrame()) {
            throw new IllegalArgumentException("Split frame must be within segment bounds");
        }

        // The parts get new ids and numbered labels, and are enabled whatever the source's flag
        // was.
        TimelineSegment a = new TimelineSegment(
                segment.getStartFrame(), frame,
                segment.getType(), segment.getSpeed(),
                segment.getLabel() + " (part 1)"
        );
        TimelineSegment b = new TimelineSegment(
                frame, segment.getEndFrame(),
                segment.getType(), segment.getSpeed(),
                segment.getLabel() + " (part 2)"
        );

        // The parts go to the end of the list, which affects getSegmentAt and getActiveSegment
        // since they return the first match in list order. The outer bounds are unchanged, so
        // totalFrames needs no refresh.
        segments.remove(segment);
        segments.add(a);
        segments.add(b);

        return new TimelineSegment[]{a, b};
    }

    public Optional<TimelineSegment> getSegmentAt(int frame) {
        // Overlaps involving disabled segments are never resolved, so several segments may contain
        // the frame; the first in list order wins.
        return segments.stream()
                .filter(s -> s.containsFrame(frame))
                .findFirst();
    }

    public Optional<TimelineSegment> getActiveSegment(int frame) {
        return segments.stream()
                .filter(s -> s.isEnabled() && s.containsFrame(frame))
                .findFirst();
    }

    public void shiftSegment(String segmentId, int deltaFrames) {
        TimelineSegment segment = findSegment(segmentId);
        if (segment == null) {
            return;
        }

        segment.moveTo(segment.getStartFrame() + deltaFrames);
        recalcTotalFrames();
        detectAndResolveOverlaps();
    }

    public TimelineSegment duplicateSegment(String sourceId) {
        TimelineSegment source = findSegment(sourceId);
        if (source == null) {
            throw new IllegalArgumentException("Source segment not found: " + sourceId);
        }

        // Unlike addSegment, no overlap resolution runs, so the copy covers the same frames as its
        // source.
        TimelineSegment duplicate = source.copy();
        segments.add(duplicate);
        recalcTotalFrames();
        return duplicate;
    }

    public List<Overlap> detectOverlaps() {
        List<Overlap> overlaps = new ArrayList<>();
        List<TimelineSegment> sorted = new ArrayList<>(segments);
        // Sorting by start makes a in each pair the segment starting no later than b; every pair
        // is checked, O(n^2).
        sorted.sort(Comparator.comparingInt(TimelineSegment::getStartFrame));

        for (int i = 0; i < sorted.size(); i++) {
            for (int j = i + 1; j < sorted.size(); j++) {
                TimelineSegment a = sorted.get(i);
                TimelineSegment b = sorted.get(j);
                if (a.overlaps(b) && a.isEnabled() && b.isEnabled()) {
                    overlaps.add(new Overlap(a, b));
                }
            }
        }

        return overlaps;
    }

    /**
     * Each enabled segment overlapping an earlier-starting one is moved to start at that one's
     * end. Its end is set first, to at least the earlier end plus 1, so no setter swaps the bounds
     * and at least one frame remains: a [0, 10) with b [5, 8) leaves b as [10, 11). The sorted
     * copy is not re-sorted, so later pairs see moved bounds.
     */
    public void resolveOverlaps() {
        List<TimelineSegment> sorted = new ArrayList<>(segments);
        sorted.sort(Comparator.comparingInt(TimelineSegment::getStartFrame));

        for (int i = 0; i < sorted.size(); i++) {
            for (int j = i + 1; j < sorted.size(); j++) {
                TimelineSegment a = sorted.get(i);
                TimelineSegment b = sorted.get(j);
                if (a.overlaps(b) && a.isEnabled() && b.isEnabled()) {
                    b.setEndFrame(Math.max(b.getEndFrame(), a.getEndFrame() + 1));
                    b.setStartFrame(a.getEndFrame());
                }
            }
        }
        recalcTotalFrames();
    }

    private void detectAndResolveOverlaps() {
        List<Overlap> overlaps = detectOverlaps();
        if (!overlaps.isEmpty()) {
            resolveOverlaps();
        }
    }

    private TimelineSegment findSegment(String segmentId) {
        return segments.stream()
                .filter(s -> s.getId().equals(segmentId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Furthest segment end, never below durationFrames: duration 100 with a segment ending at 140
     * gives 140, and with no segments it equals durationFrames.
     */
    private void recalcTotalFrames() {
        totalFrames = segments.stream()
                .mapToInt(TimelineSegment::getEndFrame)
                .max()
                .orElse(durationFrames);
        totalFrames = Math.max(totalFrames, durationFrames);
    }

    /**
     * Holds the live segments, so the range is recomputed on each call and follows later edits.
     */
    public static final class Overlap {
        private final TimelineSegment a;
        private final TimelineSegment b;

        public Overlap(TimelineSegment a, TimelineSegment b) {
            this.a = a;
            this.b = b;
        }

        public TimelineSegment getA() {
            return a;
        }

        public TimelineSegment getB() {
            return b;
        }

        public int getOverlapStart() {
            return Math.max(a.getStartFrame(), b.getStartFrame());
        }

        public int getOverlapEnd() {
            return Math.min(a.getEndFrame(), b.getEndFrame());
        }

        public int getOverlapDuration() {
            return getOverlapEnd() - getOverlapStart();
        }

        @Override
        public String toString() {
            return "Overlap{" +
                    "segments=[" + a.getId() + ", " + b.getId() + "]" +
                    ", range=[" + getOverlapStart() + "-" + getOverlapEnd() + "]" +
                    "}";
        }
    }
}
