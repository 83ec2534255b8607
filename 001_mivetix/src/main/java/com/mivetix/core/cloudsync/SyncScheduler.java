/*
 * Runs sync tasks at a fixed rate on a single daemon thread named cloud-sync-scheduler. The
 * volatile paused flag is checked at each tick, so pause and resume skip runs without cancelling
 * the schedule.
 */
package com.mivetix.core.cloudsync;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs syncs at a fixed interval on one daemon thread. While paused, due runs are skipped.
 */
public class SyncScheduler {

    private static final Logger log = LoggerFactory.getLogger(SyncScheduler.class);

    /**
     * The thread is a daemon, so the scheduler does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "cloud-sync-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The flag is volatile so that a pause set from another thread is seen at the scheduler
     * thread's next tick.
     */
    private volatile boolean paused;

    public void schedule(long intervalMs, Runnable sync) {
        // Each call adds another periodic task, and the first run comes one interval after
        // scheduling. Runs never overlap, because one thread executes them all.
        executor.scheduleAtFixedRate(() -> {
            if (!paused) {
                try {
                    sync.run();
                } catch (RuntimeException e) {
                    // A failed run must not cancel later runs.
                    log.error(e, "Scheduled sync failed");
                }
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
