/*
 * Records task ids with their repeat interval in milliseconds in a concurrent map. Scheduling an
 * existing id replaces its interval, and null ids are ignored. runPending only counts and logs the
 * registered tasks; it runs no task code.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundTaskScheduler {
    private static final Logger log = LoggerFactory.getLogger(BackgroundTaskScheduler.class);
    private final ConcurrentHashMap<String, Long> tasks = new ConcurrentHashMap<>();

    public void schedule(String taskId, long intervalMs) {
        if (taskId == null) return;
        tasks.put(taskId, intervalMs);
        log.debug("Task scheduled: {} every {}ms", taskId, intervalMs);
    }

    public void cancel(String taskId) {
        if (taskId == null) return;
        tasks.remove(taskId);
    }

    public List<String> getScheduled() {
        return List.copyOf(tasks.keySet());
    }

    public boolean isScheduled(String taskId) {
        if (taskId == null) return false;
        return tasks.containsKey(taskId);
    }

    public int runPending() {
        // The count is simply the number of scheduled ids, so three registered tasks return 3
        // whether or not any is due.
        int count = tasks.size();
        log.debug("Running {} pending tasks", count);
        return count;
    }
}
