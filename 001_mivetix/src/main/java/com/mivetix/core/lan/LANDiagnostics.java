package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides diagnostics and statistics for LAN operations.
 * Tracks device discoveries, sessions, file transfers, and errors.
 */
public class LANDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(LANDiagnostics.class);

    private final AtomicInteger deviceCount = new AtomicInteger();
    private final AtomicInteger sessionCount = new AtomicInteger();
    private final AtomicInteger transferCount = new AtomicInteger();
    private final AtomicInteger errorCount = new AtomicInteger();

    /**
     * Records a successful device discovery.
     */
    public void recordDeviceDiscovered() {
        deviceCount.incrementAndGet();
        log.info("LAN diagnostics: device discovered");
    }

    /**
     * Records a session creation.
     */
    public void recordSessionCreated() {
        sessionCount.incrementAndGet();
        log.info("LAN diagnostics: session created");
    }

    /**
     * Records a file transfer.
     */
    public void recordFileTransferred() {
        transferCount.incrementAndGet();
        log.info("LAN diagnostics: file transferred");
    }

    /**
     * Records an error.
     */
    public void recordError() {
        errorCount.incrementAndGet();
        log.warn("LAN diagnostics: error recorded");
    }

    /**
     * Returns the total number of devices discovered.
     *
     * @return device count
     */
    public int totalDevices() {
        return deviceCount.get();
    }

    /**
     * Returns the total number of sessions created.
     *
     * @return session count
     */
    public int totalSessions() {
        return sessionCount.get();
    }

    /**
     * Returns the total number of file transfers.
     *
     * @return transfer count
     */
    public int totalTransfers() {
        return transferCount.get();
    }

    /**
     * Returns the total number of errors recorded.
     *
     * @return error count
     */
    public int errorCount() {
        return errorCount.get();
    }

    /**
     * Generates a LAN report with current statistics.
     *
     * @return the LAN report
     */
    public LANReport generateReport() {
        return new LANReport(
                deviceCount.get(),
                sessionCount.get(),
                transferCount.get(),
                errorCount.get(),
                Instant.now()
        );
    }

    /**
     * Resets all counters.
     */
    public void reset() {
        deviceCount.set(0);
        sessionCount.set(0);
        transferCount.set(0);
        errorCount.set(0);
    }
}
