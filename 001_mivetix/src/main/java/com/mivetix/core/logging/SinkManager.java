package com.mivetix.core.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The named sinks every dispatched entry is written to. A sink at a level receives entries of
 * that level and above.
 */
public class SinkManager {

    private record Sink(LogLevel minLevel, Consumer<LogEntry> writer) {}

    private final Map<String, Sink> sinks = new ConcurrentHashMap<>();

    /** Adding a name again replaces the earlier sink. */
    public void addSink(String name, LogLevel minLevel, Consumer<LogEntry> writer) {
        sinks.put(name, new Sink(minLevel, writer));
    }

    public void removeSink(String name) {
        sinks.remove(name);
    }

    public void dispatch(LogEntry entry) {
        for (Sink sink : sinks.values()) {
            if (entry.level().compareTo(sink.minLevel()) >= 0) {
                sink.writer().accept(entry);
            }
        }
    }
}
