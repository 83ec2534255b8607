/*
 * Edits a loaded Timeline's segments through clip insertion, cut, copy and paste, with
 * snapshot-based undo and redo and a scrollable frame viewport. Each editing method calls
 * ensureTimeline and then pushUndo before it changes anything, so the undo stack holds the state
 * from before each edit. Undo and redo move snapshots between the two stacks and replace the live
 * timeline with one rebuilt from the snapshot. Loading a timeline resets both stacks and the
 * viewport.
 */
package com.mivetix.modules.replay.timeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TimelineEditor {

    /**
     * Caps both stacks. Snapshots are pushed onto the front, so removeLast drops the oldest one
     * once 50 are held.
     */
    private static final int MAX_UNDO_DEPTH = 50;

    private Timeline timeline;
    private final Deque<TimelineSnapshot> undoStack = new ArrayDeque<>();
    private final Deque<TimelineSnapshot> redoStack = new ArrayDeque<>();
    private final List<Timeline.TimelineSegment> clipboard = new ArrayList<>();
    /**
     * The visible frame range, from viewportStart to viewportEnd. It starts as 0 to 600.
     */
    private int viewportStart = 0;
    private int viewportEnd = 600;

    public void load(String name) {
        load(Timeline.create(name, 10.0, 60));
    }

    public void load(Timeline timeline) {
        this.timeline = timeline;
        undoStack.clear();
        redoStack.clear();
        this.viewportStart = 0;
        // The viewport opens at least 600 frames wide and widens to cover the whole timeline when
        // it is longer.
        this.viewportEnd = Math.max(600, timeline.getTotalFrames());
    }

    public boolean hasTimeline() {
        return timeline != null;
    }

    public Timeline getTimeline() {
        return timeline;
    }

    public void save() {
        if (timeline == null) return;
    }

    public Timeline.TimelineSegment addClip(int startFrame, int endFrame, String label) {
        ensureTimeline();
        pushUndo();
        Timeline.TimelineSegment segment = new Timeline.TimelineSegment(
            startFrame, endFrame, Timeline.SegmentType.CLIP, 1.0, label
        );
        timeline.addSegment(segment);
        return segment;
    }

    /**
     * The caller's own clip object is moved and added, not a copy of it.
     */
    public void insertClip(Timeline.TimelineSegment clip, int atFrame) {
        ensureTimeline();
        pushUndo();
        // The clip keeps its length.
        clip.moveTo(atFrame);
        timeline.addSegment(clip);
    }

    public void cut(int startFrame, int endFrame) {
        ensureTimeline();
        pushUndo();
        clipboard.clear();

        // Iterates over a copy of the list because segments are removed and added while looping.
        List<Timeline.TimelineSegment> toProcess = new ArrayList<>(timeline.getSegments());
        for (Timeline.TimelineSegment seg : toProcess) {
            if (!seg.isEnabled()) continue;
            // A temporary segment spanning the cut range is used only as the argument to overlaps.
            if (seg.overlaps(new Timeline.TimelineSegment(startFrame, endFrame, Timeline.SegmentType.CUT))) {
                // The whole overlapping segment goes to the clipboard untrimmed. For example,
                // cutting 150–200 from segment 100–300 stores 100–300 and leaves pieces 100–150
                // and 200–300.
                clipboard.add(seg.copy());
                timeline.removeSegment(seg.getId());

                // The parts outside the cut range survive as new segments with the same type,
                // speed and label.
                if (seg.getStartFrame() < startFrame) {
                    Timeline.TimelineSegment left = new Timeline.TimelineSegment(
                        seg.getStartFrame(), startFrame, seg.getType(), seg.getSpeed(), seg.getLabel()
                    );
                    left.setEnabled(seg.isEnabled());
                    timeline.addSegment(left);
                }

                if (seg.getEndFrame() > endFrame) {
                    Timeline.TimelineSegment right = new Timeline.TimelineSegment(
                        endFrame, seg.getEndFrame(), seg.getType(), seg.getSpeed(), seg.getLabel()
                    );
                    right.setEnabled(seg.isEnabled());
                    timeline.addSegment(right);
                }
            }
        }
    }

    /**
     * Copying leaves the timeline unchanged, so no undo entry is pushed. The old clipboard is
     * emptied even when nothing overlaps.
     */
    public void copy(int startFrame, int endFrame) {
        ensureTimeline();
        clipboard.clear();
        for (Timeline.TimelineSegment seg : timeline.getSegments()) {
            if (!seg.isEnabled()) continue;
            if (seg.overlaps(new Timeline.TimelineSegment(startFrame, endFrame, Timeline.SegmentType.CLIP))) {
                clipboard.add(seg.copy());
            }
        }
    }

    public boolean paste(int atFrame) {
        ensureTimeline();
        if (clipboard.isEmpty()) return false;

        pushUndo();
        // Shifts the earliest clipboard start to atFrame and keeps the gaps between clips. Starts
        // of 100 and 250 pasted at 400 give an offset of 300, so the clips land at 400 and 550.
        int offset = atFrame - clipboard.stream()
            .mapToInt(Timeline.TimelineSegment::getStartFrame)
            .min().orElse(0);

        for (Timeline.TimelineSegment seg : clipboard) {
            // Pasting copies again, so the same clipboard can be pasted many times.
            Timeline.TimelineSegment pasted = seg.copy();
            pasted.moveTo(seg.getStartFrame() + offset);
            timeline.addSegment(pasted);
        }
        return true;
    }

    public void undo() {
        if (undoStack.isEmpty()) return;
        // The current state is saved for redo before the previous snapshot replaces it.
        pushRedo();
        applySnapshot(undoStack.pop());
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        TimelineSnapshot state = redoStack.pop();
        // pushUndo empties the redo stack, so the edits still to redo are put back after it.
        List<TimelineSnapshot> pending = new ArrayList<>(redoStack);
        pushUndo();
        redoStack.addAll(pending);
        applySnapshot(state);
    }

    public void zoomIn() {
        int center = (viewportStart + viewportEnd) / 2;
        // Halves the visible width around its centre, with a floor of 30 frames on each side. For
        // example, 0–600 has centre 300 and half-range 150, giving 150–450.
        int halfRange = Math.max(30, (viewportEnd - viewportStart) / 4);
        viewportStart = Math.max(0, center - halfRange);
        viewportEnd = Math.max(viewportStart + 60, center + halfRange);
    }

    public void zoomOut() {
        int center = (viewportStart + viewportEnd) / 2;
        // Uses the full width as the new half-range, which doubles the view. For example, 150–450
        // becomes 0–600, capped at 120 frames past the timeline's end.
        int halfRange = (viewportEnd - viewportStart);
        viewportStart = Math.max(0, center - halfRange);
        viewportEnd = center + halfRange;
        if (timeline != null) {
            viewportEnd = Math.min(viewportEnd, timeline.getTotalFrames() + 120);
        }
    }

    public int[] getViewportRange() {
        return new int[] { viewportStart, viewportEnd };
    }

    public void setViewport(int startFrame, int endFrame) {
        this.viewportStart = Math.max(0, startFrame);
        // Keeps the range at least one frame wide, with the start clamped to zero.
        this.viewportEnd = Math.max(viewportStart + 1, endFrame);
    }

    public String getFrameTime(int frame) {
        if (timeline == null) return "00:00.000";
        int fps = timeline.getFps();
        if (fps <= 0) return "00:00.000";
        // For example, frame 3725 at 60 fps is 62.083 s, which formats as "01:02.083".
        // Milliseconds are truncated, not rounded.
        double totalSeconds = frame / (double) fps;
        int minutes = (int) (totalSeconds / 60);
        double seconds = totalSeconds % 60;
        int wholeSeconds = (int) seconds;
        int millis = (int) ((seconds - wholeSeconds) * 1000);
        return String.format("%02d:%02d.%03d", minutes, wholeSeconds, millis);
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public boolean hasClipboard() {
        return !clipboard.isEmpty();
    }

    public int getUndoDepth() {
        return undoStack.size();
    }

    public int getRedoDepth() {
        return redoStack.size();
    }

    private void ensureTimeline() {
        if (timeline == null) {
            throw new IllegalStateException("No timeline loaded");
        }
    }

    /**
     * A new edit discards any redo history.
     */
    private void pushUndo() {
        if (timeline == null) return;
        if (undoStack.size() >= MAX_UNDO_DEPTH) {
            undoStack.removeLast();
        }
        undoStack.push(captureSnapshot());
        redoStack.clear();
    }

    private void pushRedo() {
        if (timeline == null) return;
        if (redoStack.size() >= MAX_UNDO_DEPTH) {
            redoStack.removeLast();
        }
        redoStack.push(captureSnapshot());
    }

    private TimelineSnapshot captureSnapshot() {
        List<Timeline.TimelineSegment> segCopies = new ArrayList<>();
        for (Timeline.TimelineSegment seg : timeline.getSegments()) {
            // Stores copy() results rather than the live segments, so later edits to the timeline
            // do not reach the snapshot.
            segCopies.add(seg.copy());
        }
        return new TimelineSnapshot(
            timeline.getId(),
            timeline.getName(),
            timeline.getDurationFrames(),
            timeline.getFps(),
            timeline.getResolution(),
            timeline.getTotalFrames(),
            segCopies
        );
    }

    private void applySnapshot(TimelineSnapshot snapshot) {
        // Builds a fresh Timeline instead of changing the current one. The snapshot's own segment
        // objects become the restored timeline's segments.
        Timeline restored = Timeline.create(snapshot.name(), snapshot.durationFrames(), snapshot.fps());
        restored.setResolution(snapshot.resolution());
        restored.setDurationFrames(snapshot.durationFrames());
        for (Timeline.TimelineSegment seg : snapshot.segments()) {
            restored.addSegment(seg);
        }
        this.timeline = restored;
    }

    private record TimelineSnapshot(
        String timelineId,
        String name,
        int durationFrames,
        int fps,
        String resolution,
        int totalFrames,
        List<Timeline.TimelineSegment> segments
    ) {}
}
