/*
 * One sync log entry: id, type, result and timestamp.
 */
package com.mivetix.core.webdashboard;

public record SyncLog(String id, String type, String result, long timestamp) {}
