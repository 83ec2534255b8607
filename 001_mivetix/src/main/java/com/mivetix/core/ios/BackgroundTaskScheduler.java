/*
 * Records scheduled tasks as a map from task id to an earliest begin time in milliseconds.
 * Scheduling, cancelling and completing only add or remove entries, and nothing here runs the
 * tasks.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundTaskScheduler {

    private static final Logger log = LoggerFactory.getLogger(BackgroundTaskScheduler.class);

    private final ConcurrentHashMap<String, Long> tasks = new ConcurrentHashMap<>();

    public void scheduleTask(String taskId, long earliestBeginMs) {
        if (taskId == null) return;
        // Scheduling an id again replaces its stored time rather than adding a second entry.
        tasks.put(taskId, earliestBeginMs);
        log.debug("Task scheduled: {} at {}", taskId, earliestBeginMs);
    }

    public void cancelTask(String taskId) {
        if (taskId == null) return;
        tasks.remove(taskId);
    }

    public List<String> getScheduledTasks() {
        // Returns an unmodifiable snapshot of the ids in no set order, so later changes don't show
        // in it.
        return List.copyOf(tasks.keySet());
    }

    public boolean isTaskScheduled(String taskId) {
        if (taskId == null) return false;
        return tasks.containsKey(taskId);
    }

    public void setTaskCompleted(String taskId) {
        // Completion and cancellation both just remove the entry, so a finished task and a
        // cancelled one look the same afterwards.
        if (taskId != null) tasks.remove(taskId);
    }

    public int pendingTaskCount() {
        return tasks.size();
    }
}
