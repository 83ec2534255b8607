/*
 * A sync conflict identified by id, with a readable description.
 */
package com.mivetix.core.webdashboard;

public record SyncConflict(String conflictId, String description) {}
