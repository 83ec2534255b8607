/*
 * Atomic counters of platform start-ups and errors, each with a reader; every recorded error is
 * also logged as a warning naming its source.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts platform start-ups and errors.
 */
public class AndroidDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(AndroidDiagnostics.class);
    private final AtomicLong startups = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordStartup() {
        startups.incrementAndGet();
    }

    /**
     * The count rises before logging; a null source or message still logs, printed as "null".
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("Android error from {}: {}", source, message);
    }

    /**
     * Readers return the current total without resetting it.
     */
    public long startupCount() {
        return startups.get();
    }

    public long errorCount() {
        return errors.get();
    }
}
