/*
 * Result of emitting one telemetry event, with its id and a message.
 */
package com.mivetix.core.telemetryservice;

public record EmitResult(boolean success, String eventId, String message) {}
