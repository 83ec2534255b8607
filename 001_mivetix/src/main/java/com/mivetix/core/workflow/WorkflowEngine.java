/*
 * Moves workflows kept in a WorkflowStore through their lifecycle: createWorkflow registers one,
 * addTask attaches PENDING tasks, and the other methods change task and workflow states. Each
 * method looks the workflow up by id and does nothing, or returns null, when the id is unknown.
 * Task changes are written back through updateTask using the value that withState or
 * incrementRetry returns.
 */
package com.mivetix.core.workflow;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.UUID;

public class WorkflowEngine {
  private static final Logger log = LoggerFactory.getLogger(WorkflowEngine.class);
  private final WorkflowStore store;

  public WorkflowEngine(WorkflowStore store) { this.store = store; }

  public Workflow createWorkflow(String name) {
    Workflow wf = new Workflow(name);
    store.add(wf);
    log.info("Workflow created: {}", name);
    return wf;
  }

  /**
   * Returns null for an unknown workflow id; otherwise the task gets a random UUID, retry count 0
   * and the given retry limit.
   */
  public WorkflowTask addTask(String workflowId, String name, String action, int maxRetries) {
    Workflow wf = store.get(workflowId);
    if (wf == null) return null;
    WorkflowTask task = new WorkflowTask(UUID.randomUUID().toString(), name, action,
        TaskState.PENDING, 0, maxRetries, Instant.now());
    wf.addTask(task);
    log.info("Task added to {}: {}", wf.name(), name);
    return task;
  }

  public void startWorkflow(String workflowId) {
    Workflow wf = store.get(workflowId);
    if (wf != null) {
      wf.setState(WorkflowState.RUNNING);
      log.info("Workflow started: {}", wf.name());
    }
  }

  public void completeTask(String workflowId, String taskId) {
    Workflow wf = store.get(workflowId);
    if (wf == null) return;
    WorkflowTask t = wf.getTask(taskId);
    if (t != null) {
      // The task is updated before allCompleted is checked, so the task just finished counts
      // toward completion.
      wf.updateTask(taskId, t.withState(TaskState.COMPLETED));
      log.info("Task completed: {}", t.name());
      if (wf.allCompleted()) {
        wf.setState(WorkflowState.COMPLETED);
        log.info("Workflow completed: {}", wf.name());
      }
    }
  }

  public void failTask(String workflowId, String taskId) {
    Workflow wf = store.get(workflowId);
    if (wf == null) return;
    WorkflowTask t = wf.getTask(taskId);
    if (t != null) {
      // On a retry the workflow state stays as it is; the log reads the count from before
      // incrementRetry, so a first failure with retryCount 0 logs attempt 1.
      if (t.canRetry()) {
        wf.updateTask(taskId, t.incrementRetry());
        log.info("Task retrying: {} (attempt {})", t.name(), t.retryCount() + 1);
      } else {
        // Once retries run out, one failed task fails the whole workflow.
        wf.updateTask(taskId, t.withState(TaskState.FAILED));
        wf.setState(WorkflowState.FAILED);
        log.warn("Task failed: {}", t.name());
      }
    }
  }

  public void cancelWorkflow(String workflowId) {
    Workflow wf = store.get(workflowId);
    if (wf != null) {
      wf.setState(WorkflowState.CANCELLED);
      wf.getTasks().forEach(t -> wf.updateTask(t.taskId(), t.withState(TaskState.CANCELLED)));
      log.info("Workflow cancelled: {}", wf.name());
    }
  }
}
