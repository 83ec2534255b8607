/*
 * Keeps atomic counters of update checks, successful and failed updates, rollbacks and errors, and
 * a concurrent map of update counts per channel; errors are also logged at error level.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts update checks, applied and failed updates, rollbacks and errors, and applied updates per
 * channel.
 */
public class UpdaterDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(UpdaterDiagnostics.class);

    private final AtomicLong checks = new AtomicLong();
    private final AtomicLong successfulUpdates = new AtomicLong();
    private final AtomicLong failedUpdates = new AtomicLong();
    private final AtomicLong rollbacks = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final ConcurrentHashMap<String, AtomicLong> updatesByChannel = new ConcurrentHashMap<>();

    public void recordCheck() {
        checks.incrementAndGet();
    }

    /**
     * One call bumps exactly one counter: the success one when the flag is true, the failure one
     * otherwise.
     */
    public void recordUpdate(boolean success) {
        (success ? successfulUpdates : failedUpdates).incrementAndGet();
    }

    public void recordUpdateByChannel(String channel) {
        // computeIfAbsent creates a channel's counter once, so the first call for a new channel
        // yields 1.
        updatesByChannel.computeIfAbsent(channel, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordRollback() {
        rollbacks.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("Updater error [{}]: {}", source, message);
    }
}
