/*
 * Holds one debugging session for a named target: a random UUID identifier, a lifecycle state, a
 * list of breakpoints and a list of log entries. start, pause, resume and stop each overwrite the
 * state directly. Breakpoints and log entries are added through addBreakpoint and log, and the
 * getters return unmodifiable copies of both lists.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 调试会话实现。
 *
 * 提供日志记录、断点管理、会话控制功能。
 *
 */
public class DebugSession {

    private static final Logger log = LoggerFactory.getLogger(DebugSession.class);

    private final String sessionId;
    private final String target;
    /**
     * Volatile, so a state set by one of the lifecycle methods is visible to other threads calling
     * state(). It starts at INACTIVE.
     */
    private volatile DebugState state;
    private final List<Breakpoint> breakpoints = new ArrayList<>();
    private final List<DebugLogEntry> logEntries = new ArrayList<>();
    private final Instant created;

    public DebugSession(String target) {
        this.sessionId = UUID.randomUUID().toString();
        this.target = target;
        this.state = DebugState.INACTIVE;
        this.created = Instant.now();
    }

    public void start() {
        // The current state is not checked, so calling start after stop moves a STOPPED session
        // back to RUNNING.
        this.state = DebugState.RUNNING;
        log.info("Debug session {} started for target: {}", sessionId, target);
    }

    public void pause() {
        this.state = DebugState.PAUSED;
        log.info("Debug session {} paused", sessionId);
    }

    public void resume() {
        this.state = DebugState.RUNNING;
        log.info("Debug session {} resumed", sessionId);
    }

    public void stop() {
        this.state = DebugState.STOPPED;
        log.info("Debug session {} stopped", sessionId);
    }

    public void addBreakpoint(Breakpoint bp) {
        // Duplicates are kept, so adding the same file and line twice stores two entries. bp must
        // be non-null because its file() is read for the log message.
        breakpoints.add(bp);
        log.info("Added breakpoint: {}:{}", bp.file(), bp.line());
    }

    public void removeBreakpoint(String file, int line) {
        // Removes every stored breakpoint at that file and line, duplicates included, ignoring
        // condition and enabled. Each stored breakpoint needs a non-null file, because equals is
        // called on it.
        breakpoints.removeIf(bp -> bp.file().equals(file) && bp.line() == line);
    }

    public List<Breakpoint> getBreakpoints() {
        return List.copyOf(breakpoints);
    }

    public void log(DebugLogEntry entry) {
        logEntries.add(entry);
    }

    public List<DebugLogEntry> getLogEntries() {
        // List.copyOf gives an unmodifiable snapshot and throws if any element is null, so a null
        // passed to log makes this call fail.
        return List.copyOf(logEntries);
    }

    public String sessionId() { return sessionId; }
    public String target() { return target; }
    public DebugState state() { return state; }
    public Instant created() { return created; }

    public enum DebugState {
        INACTIVE, RUNNING, PAUSED, STOPPED
    }

    public record Breakpoint(String file, int line, String condition, boolean enabled) {}
    public record DebugLogEntry(Instant timestamp, DebugLevel level, String source, String message) {}

    public enum DebugLevel { TRACE, DEBUG, INFO, WARN, ERROR }
}
