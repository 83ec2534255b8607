/*
 * Holds the logging configuration: a global level that starts at INFO, per-subsystem overrides,
 * and the sink manager, dispatcher and diagnostics it was given. initialize starts the dispatcher
 * once, and the level settings work whether or not it has run.
 */
package com.mivetix.core.logging;

import com.mivetix.common.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogManager {
    private static final Logger log = com.mivetix.common.log.LoggerFactory.getLogger(LogManager.class);
    private final Map<String, LogLevel> subsystemLevels = new ConcurrentHashMap<>();
    /**
     * The field is volatile, so a level set on one thread is seen by readers on other threads.
     */
    private volatile LogLevel globalLevel = LogLevel.INFO;
    private final SinkManager sinkManager;
    private final LogDispatcher dispatcher;
    private final LogDiagnostics diagnostics;
    private boolean initialized;

    public LogManager(SinkManager sinkManager, LogDispatcher dispatcher, LogDiagnostics diagnostics) {
        this.sinkManager = sinkManager;
        this.dispatcher = dispatcher;
        this.diagnostics = diagnostics;
    }

    /**
     * Initialization is synchronized and idempotent. It starts the dispatcher, which then hands
     * buffered entries to the sinks.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        dispatcher.start();
        log.info("LogManager initialized");
    }

    public void setGlobalLevel(LogLevel level) {
        this.globalLevel = level;
        log.info("Global log level set to {}", level);
    }

    public LogLevel globalLevel() {
        return globalLevel;
    }

    public void setSubsystemLevel(String subsystem, LogLevel level) {
        // A second call for the same subsystem replaces its override, and nothing here removes
        // overrides, so a subsystem keeps its own level once one is set. ConcurrentHashMap rejects
        // a null name with a NullPointerException.
        subsystemLevels.put(subsystem, level);
    }

    public LogLevel subsystemLevel(String subsystem) {
        // The global level is read at call time, so subsystems without an override follow later
        // changes. For example, with global INFO and "net" set to DEBUG, "net" gives DEBUG and
        // "db" gives INFO; after setGlobalLevel(WARN), "db" gives WARN and "net" stays DEBUG.
        return subsystemLevels.getOrDefault(subsystem, globalLevel);
    }

    public SinkManager sinkManager() {
        return sinkManager;
    }

    public LogDispatcher dispatcher() {
        return dispatcher;
    }

    public LogDiagnostics diagnostics() {
        return diagnostics;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
