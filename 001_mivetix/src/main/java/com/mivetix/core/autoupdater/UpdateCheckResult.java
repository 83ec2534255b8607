/*
 * Whether a newer version exists, its number, change count and channel.
 */
package com.mivetix.core.autoupdater;

public record UpdateCheckResult(boolean available, String latestVersion, int changes, String channel) {}
