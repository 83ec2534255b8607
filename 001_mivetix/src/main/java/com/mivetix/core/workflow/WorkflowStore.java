/*
 * Keeps workflows in a concurrent map keyed by their random id; get returns null for an unknown
 * id.
 */
package com.mivetix.core.workflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The workflows by id.
 */
public class WorkflowStore {

    private final Map<String, Workflow> workflows = new ConcurrentHashMap<>();

    public void add(Workflow workflow) {
        workflows.put(workflow.id(), workflow);
    }

    public Workflow get(String id) {
        return workflows.get(id);
    }
}
