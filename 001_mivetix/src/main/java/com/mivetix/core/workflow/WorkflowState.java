/*
 * States of a whole workflow; each new Workflow starts as CREATED.
 */
package com.mivetix.core.workflow;

public enum WorkflowState { CREATED, RUNNING, COMPLETED, FAILED, CANCELLED }
