package com.mivetix.core.logging;

import java.time.Instant;

/**
 * One log line on its way to the sinks.
 */
public record LogEntry(LogLevel level, String subsystem, String message, Instant timestamp) {}
