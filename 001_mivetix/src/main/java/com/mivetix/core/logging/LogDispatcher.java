/*
 * Delivers log entries asynchronously. dispatch only queues an entry in the buffer, while a daemon
 * worker started by start drains batches, hands each entry to the sink manager and records how
 * long each batch took. stop clears the running flag and flushes what is left on the calling
 * thread, and the worker flushes once more when its loop ends.
 */
package com.mivetix.core.logging;

import com.mivetix.common.log.Logger;

import java.util.List;

public class LogDispatcher {
    private static final Logger log = com.mivetix.common.log.LoggerFactory.getLogger(LogDispatcher.class);
    private final LogBuffer buffer;
    private final SinkManager sinkManager;
    private final LogDiagnostics diagnostics;
    private volatile boolean running;

    public LogDispatcher(LogBuffer buffer, SinkManager sinkManager, LogDiagnostics diagnostics) {
        this.buffer = buffer;
        this.sinkManager = sinkManager;
        this.diagnostics = diagnostics;
    }

    /**
     * Being synchronized with the running check makes repeated start calls create a single worker,
     * and start can launch a new worker after stop. The worker is a daemon thread, so it does not
     * keep the JVM alive at exit.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread worker = new Thread(this::processLoop, "log-dispatcher");
        worker.setDaemon(true);
        worker.start();
        log.info("LogDispatcher started");
    }

    public void dispatch(LogEntry entry) {
        // An entry the buffer refuses is lost; only the dropped counter records it.
        if (!buffer.offer(entry)) {
            diagnostics.incrementDropped();
        }
    }

    public void stop() {
        running = false;
        flush();
    }

    public void flush() {
        List<LogEntry> entries = buffer.drainAll();
        for (LogEntry entry : entries) {
            sinkManager.dispatch(entry);
        }
    }

    private void processLoop() {
        while (running) {
            try {
                List<LogEntry> entries = buffer.drainBatch(100);
                if (!entries.isEmpty()) {
                    long start = System.nanoTime();
                    for (LogEntry entry : entries) {
                        sinkManager.dispatch(entry);
                    }
                    long elapsed = System.nanoTime() - start;
                    diagnostics.recordDispatchTime(elapsed);

                } else {
                    // When nothing is queued, the worker waits 10 ms before polling again instead
                    // of spinning.
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("LogDispatcher error: {}", e.getMessage());
            }
        }
        flush();
    }

    public boolean isRunning() {
        return running;
    }
}
