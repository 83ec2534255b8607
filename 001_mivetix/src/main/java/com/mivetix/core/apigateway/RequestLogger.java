/*
 * Keeps every gateway request as a timestamped entry in call order and also logs it at info level.
 */
package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access log of the gateway, oldest first.
 */
public class RequestLogger {

    private static final Logger log = LoggerFactory.getLogger(RequestLogger.class);

    public record LogEntry(String method, String path, int statusCode, long durationMs, long timestamp) {}

    /**
     * Copy-on-write lets getEntries copy a stable snapshot while other threads keep adding
     * entries.
     */
    private final List<LogEntry> entries = new CopyOnWriteArrayList<>();

    public void logRequest(String method, String path, int statusCode, long durationMs) {
        entries.add(new LogEntry(method, path, statusCode, durationMs, System.currentTimeMillis()));
        log.info("{} {} -> {} ({} ms)", method, path, statusCode, durationMs);
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the log.
     */
    public List<LogEntry> getEntries() {
        return List.copyOf(entries);
    }
}
