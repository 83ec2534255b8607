/*
 * Both counters are atomic, so the logging threads and the dispatcher can update them at the same
 * time. They only grow, and are read back through the two getters.
 */
package com.mivetix.core.logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the entries the buffer refused and the time spent dispatching.
 */
public class LogDiagnostics {

    private final AtomicLong dropped = new AtomicLong();
    /**
     * A sum over all dispatches, in nanoseconds, not an average; divide it by a dispatch count to
     * get a mean.
     */
    private final AtomicLong dispatchNanos = new AtomicLong();

    public void incrementDropped() {
        dropped.incrementAndGet();
    }

    public void recordDispatchTime(long nanos) {
        dispatchNanos.addAndGet(nanos);
    }

    public long droppedCount() {
        return dropped.get();
    }

    public long totalDispatchNanos() {
        return dispatchNanos.get();
    }
}
