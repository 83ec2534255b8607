package com.mivetix.core.scheduler;

import com.mivetix.api.scheduler.Scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Scheduler over one daemon thread; cancelAll stops it and drops the tasks still waiting.
 */
public class SchedulerImpl implements Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mivetix-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void cancelAll() {
        executor.shutdownNow();
    }
}
