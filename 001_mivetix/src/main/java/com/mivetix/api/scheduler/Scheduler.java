package com.mivetix.api.scheduler;

/**
 * Runs the client's scheduled tasks.
 */
public interface Scheduler {

    /** Cancels every scheduled task; called once at shutdown. */
    void cancelAll();
}
