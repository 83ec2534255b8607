/*
 * Records named traces made of timed spans, keeping running traces by id and a bounded list of
 * finished ones. beginTrace registers a RUNNING trace. beginSpan and endSpan act only while that
 * trace is still running: the first adds an open span, and the second replaces it with a copy
 * carrying its end time and duration. endTrace moves the trace to the completed list with its
 * final status and duration, then drops the oldest completed entry once the cap is exceeded.
 */
package com.mivetix.core.diagnostics;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracer {
    private static final Logger log = LoggerFactory.getLogger(Tracer.class);

    /**
     * Immutable, so completing a span means building a new record with endTime and duration set; a
     * null endTime marks a span that is still open.
     */
    public record TraceSpan(String id, String parentId, String name, String subsystem,
                            Instant startTime, Instant endTime, Duration duration,
                            Map<String, String> tags, List<TraceSpan> children) {
        public boolean isComplete() {
            return endTime != null;
        }
    }

    public record Trace(String id, String name, Instant startTime, Instant endTime,
                        Duration duration, List<TraceSpan> spans, Trace.TraceStatus status) {
        public enum TraceStatus { RUNNING, COMPLETED, FAILED }
    }

    private final Map<String, Trace> traces;
    /**
     * Kept oldest first, so index 0 is the entry removed when the cap is passed.
     */
    private final List<Trace> completedTraces;
    private volatile boolean enabled = true;
    private volatile int maxCompletedTraces = 100;

    public Tracer() {
        this.traces = new ConcurrentHashMap<>();
        this.completedTraces = new CopyOnWriteArrayList<>();
    }

    public String beginTrace(String name) {
        String id = UUID.randomUUID().toString();
        Instant now = Instant.now();
        // Spans are added and replaced in this list while other threads may read it, hence the
        // CopyOnWriteArrayList; the completed Trace later reuses this same list object.
        Trace trace = new Trace(id, name, now, null, null, new CopyOnWriteArrayList<>(), Trace.TraceStatus.RUNNING);
        traces.put(id, trace);
        log.debug("Trace started: {} ({})", name, id);
        return id;
    }

    public void endTrace(String traceId, Trace.TraceStatus status) {
        Trace trace = traces.remove(traceId);
        if (trace != null) {
            Trace completed = new Trace(trace.id(), trace.name(), trace.startTime(),
                    Instant.now(), Duration.between(trace.startTime(), Instant.now()),
                    trace.spans(), status);
            completedTraces.add(completed);
            // At most one entry is removed per ended trace. After setMaxCompletedTraces lowers the
            // cap, the list therefore shrinks by one per endTrace until it fits. With the default
            // cap of 100, the 101st completion evicts the first.
            if (completedTraces.size() > maxCompletedTraces) {
                completedTraces.remove(0);
            }
            log.debug("Trace ended: {} ({}) - {}", trace.name(), traceId, status);
        }
    }

    public String beginSpan(String traceId, String name, String subsystem) {
        Trace trace = traces.get(traceId);
        // Returns null for an unknown trace id and for a trace that has ended, since endTrace
        // removes it from the running map.
        if (trace == null) return null;
        String spanId = UUID.randomUUID().toString();
        // The span's parentId is the trace id rather than another span, and its tags start as an
        // immutable empty map.
        TraceSpan span = new TraceSpan(spanId, traceId, name, subsystem, Instant.now(), null, null, Map.of(), new CopyOnWriteArrayList<>());
        trace.spans().add(span);
        return spanId;
    }

    public void endSpan(String traceId, String spanId) {
        Trace trace = traces.get(traceId);
        if (trace == null) return;
        // Linear scan by span id; an unknown span id leaves the trace unchanged, and only the
        // first match is replaced.
        for (int i = 0; i < trace.spans().size(); i++) {
            TraceSpan s = trace.spans().get(i);
            if (s.id().equals(spanId)) {
                Instant now = Instant.now();
                TraceSpan completed = new TraceSpan(s.id(), s.parentId(), s.name(), s.subsystem(),
                        s.startTime(), now, Duration.between(s.startTime(), now), s.tags(), s.children());
                trace.spans().set(i, completed);
                break;
            }
        }
    }

    public Trace getTrace(String traceId) {
        return traces.get(traceId);
    }

    public List<Trace> getCompletedTraces() {
        return List.copyOf(completedTraces);
    }

    public List<Trace> getRunningTraces() {
        return List.copyOf(traces.values());
    }

    public int runningTraceCount() {
        return traces.size();
    }

    public int completedTraceCount() {
        return completedTraces.size();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMaxCompletedTraces(int max) {
        this.maxCompletedTraces = max;
    }

    public void clear() {
        traces.clear();
        completedTraces.clear();
    }
}
