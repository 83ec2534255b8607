/*
 * Whether one event was accepted, with its id and message.
 */
package com.mivetix.core.analyticsservice;

public record IngestResult(boolean success, String eventId, String message) {}
