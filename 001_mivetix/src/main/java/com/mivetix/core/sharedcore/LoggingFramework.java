package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * LoggingFramework - Logging and debugging infrastructure for MiveTix.
 *
 * <p>Provides level-based logging, appender management, context-aware logging,
 * and an in-memory log history.</p>
 */
public class LoggingFramework {

    /**
     * One entry per accepted log() call. The context is a private copy that is never null.
     */
    public record LogEntry(
            String level,
            String message,
            Map<String, String> context,
            long timestamp
    ) {}

    private static final Logger log = LoggerFactory.getLogger(LoggingFramework.class);
    /** Levels from lowest to highest; a call below the set level is dropped. */
    private static final List<String> LEVELS = List.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR");

    private final AtomicReference<String> level = new AtomicReference<>("INFO");
    private final Map<String, Consumer<LogEntry>> appenders = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so getLogHistory can iterate while log() appends. Entries accumulate until
     * clearHistory.
     */
    private final List<LogEntry> history = new CopyOnWriteArrayList<>();

    /**
     * Creates a new LoggingFramework instance with default INFO level.
     */
    public LoggingFramework() {
    }

    /**
     * Logs a message at the specified level with optional context.
     *
     * @param level   the log level (e.g., DEBUG, INFO, WARN, ERROR)
     * @param message the log message
     * @param context additional key-value context data (may be null)
     */
    public void log(String level, String message, Map<String, String> context) {
        // A null level or message drops the call silently. Nothing reaches history or appenders.
        if (level == null || message == null) {
            return;
        }
        // A level not in LEVELS is never dropped.
        int rank = LEVELS.indexOf(level.toUpperCase());
        if (rank >= 0 && rank < LEVELS.indexOf(this.level.get())) {
            return;
        }

        // The copy keeps later changes to the caller's map out of the entry. ConcurrentHashMap
        // rejects null keys and values, so a context holding either throws NullPointerException
        // here.
        LogEntry entry = new LogEntry(
                level,
                message,
                context != null ? new ConcurrentHashMap<>(context) : new ConcurrentHashMap<>(),
                System.currentTimeMillis()
        );

        // Add to history
        history.add(entry);

        // Notify appenders
        for (Consumer<LogEntry> appender : appenders.values()) {
            // Appenders run on the calling thread, in no fixed order. If one throws, the rest are
            // skipped, but the entry is already in history.
            appender.accept(entry);
        }
    }

    /**
     * Sets the current log level.
     *
     * @param level the new log level
     */
    public void setLevel(String level) {
        if (level != null) {
            // Stored uppercased, so "debug" becomes "DEBUG". The log line shows the argument as
            // passed.
            this.level.set(level.toUpperCase());
            log.info("Log level set to: {}", level);
        }
    }

    /**
     * Returns the current log level.
     *
     * @return the current log level
     */
    public String getLevel() {
        return level.get();
    }

    /**
     * Adds an appender that will receive log entries.
     *
     * @param name     unique name for the appender
     * @param appender consumer that receives log entries
     */
    public void addAppender(String name, Consumer<LogEntry> appender) {
        if (name == null || appender == null) {
            return;
        }
        // Reusing a name replaces the earlier appender.
        appenders.put(name, appender);
        log.info("Appender added: {}", name);
    }

    /**
     * Removes an appender by name.
     *
     * @param name the name of the appender to remove
     */
    public void removeAppender(String name) {
        if (name == null) {
            return;
        }
        appenders.remove(name);
        log.info("Appender removed: {}", name);
    }

    /**
     * Returns the log history, optionally filtered by level.
     *
     * @param level filter to only return entries of this level (null for all)
     * @return list of log entries
     */
    public List<LogEntry> getLogHistory(String level) {
        if (level == null) {
            return new ArrayList<>(history);
        }

        List<LogEntry> filtered = new ArrayList<>();
        for (LogEntry entry : history) {
            // Matching ignores case, so "warn" also returns entries logged as "WARN".
            if (entry.level().equalsIgnoreCase(level)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    /**
     * Clears the entire log history.
     */
    public void clearHistory() {
        history.clear();
        log.info("Log history cleared");
    }
}
