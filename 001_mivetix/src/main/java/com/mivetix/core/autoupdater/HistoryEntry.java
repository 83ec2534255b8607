/*
 * A record of one update attempt: version, channel, outcome and time.
 */
package com.mivetix.core.autoupdater;

public record HistoryEntry(String version, String channel, boolean success, long timestamp) {}
