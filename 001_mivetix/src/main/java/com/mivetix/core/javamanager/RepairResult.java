/*
 * The outcome of a runtime repair: success, the runtime id, the action taken and a message.
 */
package com.mivetix.core.javamanager;

public record RepairResult(boolean success, String runtimeId, String action, String message) {}
