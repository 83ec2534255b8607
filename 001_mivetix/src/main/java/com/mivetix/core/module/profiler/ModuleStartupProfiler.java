/*
 * Measures how long each module takes to start. startModule records a start time by id, and
 * endModule turns it into whole milliseconds kept as that module's timing. getReport lists the
 * timings slowest first.
 */
package com.mivetix.core.module.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times each module's start, keyed by module id.
 */
public class ModuleStartupProfiler {

    private final Map<String, Long> started = new ConcurrentHashMap<>();
    /**
     * Holds only the last completed duration per id. Starting and ending the same id again
     * overwrites it.
     */
    private final Map<String, Long> timings = new ConcurrentHashMap<>();

    public void startModule(String id) {
        // nanoTime is only good for measuring intervals. Calling start again before end replaces
        // the earlier start time.
        started.put(id, System.nanoTime());
    }

    /** Returns the milliseconds since startModule(id), or 0 when it was never started. */
    public long endModule(String id) {
        // The start is removed, so a second endModule for the same id returns 0 and keeps the
        // timing it already stored.
        Long start = started.remove(id);
        if (start == null) {
            return 0;
        }
        // Integer division truncates. For example, 1,999,999 ns becomes 1 ms.
        long ms = (System.nanoTime() - start) / 1_000_000;
        timings.put(id, ms);
        return ms;
    }

    public String getReport() {
        StringBuilder report = new StringBuilder("Module startup times:\n");
        timings.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(entry -> report.append("  ").append(entry.getKey()).append(": ")
                        .append(entry.getValue()).append("ms\n"));
        return report.toString();
    }
}
