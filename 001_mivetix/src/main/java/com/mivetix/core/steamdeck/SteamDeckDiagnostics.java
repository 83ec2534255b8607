/*
 * Keeps thread-safe counts of bootstrap outcomes and reported errors, and logs each error with its
 * source.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts platform bootstraps, by outcome, and errors.
 */
public class SteamDeckDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(SteamDeckDiagnostics.class);
    /**
     * AtomicLong lets several threads record outcomes without losing increments.
     */
    private final AtomicLong successfulBootstraps = new AtomicLong();
    private final AtomicLong failedBootstraps = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordBootstrap(boolean success) {
        (success ? successfulBootstraps : failedBootstraps).incrementAndGet();
    }

    public void recordError(String source, String message) {
        // The count rises before logging, so an error is counted even if logging fails.
        errors.incrementAndGet();
        log.error("Steam Deck error from {}: {}", source, message);
    }

    public long successfulBootstraps() {
        return successfulBootstraps.get();
    }
}
