/*
 * The outcome of an import: a success flag, the resulting instance id and a message.
 */
package com.mivetix.core.instancemanager;

public record ImportResult(boolean success, String instanceId, String message) {}
