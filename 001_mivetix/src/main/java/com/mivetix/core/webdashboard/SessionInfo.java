/*
 * A session id and whether that session is still active.
 */
package com.mivetix.core.webdashboard;

public record SessionInfo(String sessionId, boolean active) {}
