/*
 * Gathers script run counts and error text from many threads, using atomic counters for runs,
 * failures and API calls and a copy-on-write list for errors. Each failed run raises both the run
 * count and the failure count.
 */
package com.mivetix.core.scripting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the script runs, failed ones and API calls, and keeps the errors reported.
 */
public class ScriptingDiagnostics {

    private final AtomicLong executions = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong apiCalls = new AtomicLong();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    public void recordScriptExecution(boolean success) {
        executions.incrementAndGet();
        if (!success) failures.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.add(source + ": " + message);
    }

    public void recordApiCall() {
        apiCalls.incrementAndGet();
    }

    public long executionCount() { return executions.get(); }

    public long failureCount() { return failures.get(); }

    /**
     * Returns an unmodifiable snapshot, so errors recorded later do not appear in it.
     */
    public List<String> errors() { return List.copyOf(errors); }
}
