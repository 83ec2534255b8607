package com.mivetix.core.workflow;

import java.time.Instant;

/**
 * One step of a workflow. Changes give a new task; retryCount counts the failures used up.
 */
public record WorkflowTask(String taskId, String name, String action, TaskState state, int retryCount,
                           int maxRetries, Instant createdAt) {

    public WorkflowTask withState(TaskState newState) {
        return new WorkflowTask(taskId, name, action, newState, retryCount, maxRetries, createdAt);
    }

    public boolean canRetry() {
        return retryCount < maxRetries;
    }

    public WorkflowTask incrementRetry() {
        return new WorkflowTask(taskId, name, action, state, retryCount + 1, maxRetries, createdAt);
    }
}
