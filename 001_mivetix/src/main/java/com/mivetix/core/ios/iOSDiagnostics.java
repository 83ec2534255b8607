/*
 * Keeps running counts of bootstrap outcomes and of reported errors. The counters are atomic
 * longs, so threads can record without locking. Each error is also written to the log with its
 * source.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts platform bootstraps, by outcome, and errors.
 */
public class iOSDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(iOSDiagnostics.class);
    private final AtomicLong successfulBootstraps = new AtomicLong();
    private final AtomicLong failedBootstraps = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    /**
     * Each call adds one to exactly one of the two bootstrap counters, picked by the flag.
     */
    public void recordBootstrap(boolean success) {
        (success ? successfulBootstraps : failedBootstraps).incrementAndGet();
    }

    /**
     * The count goes up before logging, so the tally holds even if the log call fails.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("iOS error from {}: {}", source, message);
    }

    /**
     * Reads the current value; a later record call can change it at once.
     */
    public long successfulBootstraps() {
        return successfulBootstraps.get();
    }
}
