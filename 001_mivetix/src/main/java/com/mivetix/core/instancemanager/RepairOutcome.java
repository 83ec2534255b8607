/*
 * The outcome of a repair: success, the action taken and a message.
 */
package com.mivetix.core.instancemanager;

public record RepairOutcome(boolean success, String action, String message) {}
