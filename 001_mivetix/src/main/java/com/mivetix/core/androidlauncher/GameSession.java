package com.mivetix.core.androidlauncher;

/**
 * endTime is null while the session runs.
 */
public record GameSession(String id, String profileId, long startTime, Long endTime) {
}
