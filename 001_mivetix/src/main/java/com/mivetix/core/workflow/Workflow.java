/*
 * Keeps a workflow's tasks in a map by task id and their ids in a separate list, so lookups go by
 * id while getTasks returns them in adding order. Tasks are immutable WorkflowTask values, so a
 * change means building a new one and storing it through updateTask.
 */
package com.mivetix.core.workflow;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named list of tasks, in the order they were added, and the workflow's state.
 */
public class Workflow {

    /**
     * Random for each instance, so two workflows with the same name still get distinct keys in
     * WorkflowStore.
     */
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final List<String> order = new CopyOnWriteArrayList<>();
    private final Map<String, WorkflowTask> tasks = new ConcurrentHashMap<>();
    private volatile WorkflowState state = WorkflowState.CREATED;

    public Workflow(String name) {
        this.name = name;
    }

    public String id() { return id; }

    public String name() { return name; }

    public WorkflowState state() { return state; }

    /**
     * Any state may be set from any other; no transition is checked here.
     */
    public void setState(WorkflowState state) { this.state = state; }

    public void addTask(WorkflowTask task) {
        tasks.put(task.taskId(), task);
        order.add(task.taskId());
    }

    public WorkflowTask getTask(String taskId) {
        return tasks.get(taskId);
    }

    /**
     * Does nothing when taskId was never added, and the task order stays as added.
     */
    public void updateTask(String taskId, WorkflowTask task) {
        tasks.replace(taskId, task);
    }

    public List<WorkflowTask> getTasks() {
        return order.stream().map(tasks::get).toList();
    }

    /** True once every task is COMPLETED; a workflow without tasks is not. */
    public boolean allCompleted() {
        return !tasks.isEmpty() && tasks.values().stream().allMatch(t -> t.state() == TaskState.COMPLETED);
    }
}
