/*
 * The outcome of a launch: success, the process id as text and a message.
 */
package com.mivetix.core.launcher;

public record LaunchResult(boolean success, String processId, String message) {}
