/*
 * States of a single workflow task; Workflow.allCompleted checks each for COMPLETED.
 */
package com.mivetix.core.workflow;

public enum TaskState { PENDING, COMPLETED, FAILED, CANCELLED }
