/*
 * A described checkpoint taken within a session at createdAt.
 */
package com.mivetix.core.installationmanager;

public record Checkpoint(String id, String sessionId, long createdAt, String description) {}
