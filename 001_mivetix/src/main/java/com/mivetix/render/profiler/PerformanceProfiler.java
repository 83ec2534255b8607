package com.mivetix.render.profiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Times frames and the nested sections pushed inside them. Section times are kept for the last
 * finished frame, by path ("frame/opaque"), in the order the sections ended; frame times are kept
 * for the last {@value #KEPT_FRAMES} frames.
 */
public class PerformanceProfiler {

    private static final int KEPT_FRAMES = 1024;

    private record Section(String path, long start) {}

    private final Deque<Section> open = new ArrayDeque<>();
    private final Map<String, Long> sections = new LinkedHashMap<>();
    private Map<String, Long> lastFrameSections = Map.of();
    private final Deque<Long> frameTimes = new ArrayDeque<>();
    private long frameStart;
    private int frameCount;

    public synchronized void beginFrame() {
        open.clear();
        sections.clear();
        frameStart = System.nanoTime();
    }

    public synchronized void push(String name) {
        Section parent = open.peek();
        open.push(new Section(parent == null ? name : parent.path() + "/" + name, System.nanoTime()));
    }

    /** Ends the innermost open section; without one it does nothing. */
    public synchronized void pop() {
        Section section = open.poll();
        if (section != null) {
            sections.merge(section.path(), System.nanoTime() - section.start(), Long::sum);
        }
    }

    public synchronized void endFrame() {
        frameTimes.addLast(System.nanoTime() - frameStart);
        if (frameTimes.size() > KEPT_FRAMES) {
            frameTimes.removeFirst();
        }
        frameCount++;
        lastFrameSections = Collections.unmodifiableMap(new LinkedHashMap<>(sections));
    }

    /** Frames ended so far. */
    public synchronized int frameCount() {
        return frameCount;
    }

    /** Nanoseconds of each kept frame whose number (counted from 0) is at least fromFrame. */
    public synchronized List<Long> frameTimesSince(int fromFrame) {
        List<Long> times = new ArrayList<>(frameTimes);
        int skip = Math.max(0, fromFrame - (frameCount - times.size()));
        return List.copyOf(times.subList(Math.min(skip, times.size()), times.size()));
    }

    /** Section path to nanoseconds for the last finished frame. */
    public synchronized Map<String, Long> lastFrameSections() {
        return lastFrameSections;
    }
}
