/*
 * Runs a replaceable check on a fixed-rate timer on one daemon thread and tracks when the next run
 * is due. scheduleCheck cancels any earlier timer, records the interval and the next run time, and
 * wraps the check in a task that refreshes that time after each run. The task reads the check
 * field on every run, so setCheck can swap the check at any time. runNow calls the same task on
 * the caller's thread.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Scheduler {
    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    /**
     * A daemon thread, so a pending timer does not keep the JVM alive; with a single thread,
     * scheduled runs never overlap each other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    private final AtomicLong interval = new AtomicLong(0);
    private final AtomicLong nextCheck = new AtomicLong(0);
    /**
     * Stays null until the first scheduleCheck, which is what runNow tests; cancelScheduledCheck
     * leaves it set, so runNow still works after a cancel.
     */
    private volatile Runnable checkTask;
    /**
     * Starts as a no-op, so a timer started before setCheck runs without effect.
     */
    private volatile Runnable check = () -> { };
    private volatile ScheduledFuture<?> scheduledFuture;

    public void scheduleCheck(long intervalMs) {
        if (intervalMs <= 0) {
            log.warn("Invalid interval: {}", intervalMs);
            return;
        }
        // Cancelling first makes each call replace the timer instead of adding a second one.
        cancelScheduledCheck();
        interval.set(intervalMs);
        // Example: an interval of 60000 at time T gives nextCheck T+60000, and the first run fires
        // after one full interval, not immediately.
        nextCheck.set(System.currentTimeMillis() + intervalMs);
        scheduled.set(true);

        checkTask = () -> {
            log.info("Scheduled check running");
            // If check throws, the exception leaves the task, nextCheck is not updated, and the
            // executor runs this task no more.
            check.run();
            // Set after the check finishes, so it counts from completion, while the executor's
            // next run counts from the scheduled start.
            nextCheck.set(System.currentTimeMillis() + interval.get());
        };
        scheduledFuture = executor.scheduleAtFixedRate(checkTask, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        log.info("Check scheduled every {} ms", intervalMs);
    }

    /** The check that each scheduled run performs. */
    public void setCheck(Runnable check) {
        this.check = check;
    }

    public void cancelScheduledCheck() {
        scheduled.set(false);
        ScheduledFuture<?> future = scheduledFuture;
        if (future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
            scheduledFuture = null;
        }
        log.info("Scheduled check cancelled");
    }

    public boolean isScheduled() {
        return scheduled.get();
    }

    public long nextCheckTime() {
        return nextCheck.get();
    }

    public long getInterval() {
        return interval.get();
    }

    public boolean runNow() {
        if (checkTask != null) {
            // Runs on the caller's thread, possibly at the same time as a scheduled run, and moves
            // nextCheck forward even though the timer keeps its own schedule.
            checkTask.run();
            log.info("Check run now");
            return true;
        }
        return false;
    }
}
